/*
 * Acts as a Spring Cloud Gateway global filter that, for each exchange, writes the downstream
 * service name, HTTP method and API path into TsfContextCore and then continues the chain. The
 * service name comes from GatewayModeHolder, falling back to the exchange attribute stored under
 * API_SERVICE_NAME. The path comes from the attribute under TSF_GATEWAY_REQUEST_API. Unlike the
 * RestTemplate interceptors, it draws no route random number and makes no namespace check.
 */
package org.springframework.cloud.tsf.route.interceptor;

import static org.springframework.cloud.tsf.route.constant.TsfGatewayConstant.API_SERVICE_NAME;
import static org.springframework.cloud.tsf.route.constant.TsfGatewayConstant.TSF_GATEWAY_REQUEST_API;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * TSF 路由网关 Scg 过滤器
 *
 */
public class TsfRouteScgFilter implements GlobalFilter, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteScgFilter.class);

    @Override
    public int getOrder() {
        // Placed 120 above the highest precedence, so global filters with smaller order values run
        // before it.
        return HIGHEST_PRECEDENCE + 120;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        try {
            String serviceName = GatewayModeHolder.getDownstreamServiceName();
            // isBlank treats null, empty and whitespace-only names alike, so any of them falls
            // back to the exchange attribute, which may itself be null.
            if (StringUtils.isBlank(serviceName)) {
                serviceName = exchange.getAttribute(API_SERVICE_NAME);
                }
            TsfContextCore.putDownstreamServiceName(serviceName);
            logger.debug ( "tsf route scg filter, set target service name from requestContext, target service name:" + serviceName );

            TsfContextCore.putRequestHttpMethod(exchange.getRequest().getMethod().name());
            logger.debug ( "tsf route scg filter, set http method from requestContext, http method: " + TsfContextCore.getRequestHttpMethod() );

            // The attribute is stored as found, so a missing attribute puts null into the context.
            TsfContextCore.putDownstreamApi(exchange.getAttribute(TSF_GATEWAY_REQUEST_API));
            logger.debug ( "tsf route scg filter, set target api path from TsfContextCore, target api path: " + TsfContextCore.getDownstreamApi ());
        } catch (Exception ex) {
            // The exception is logged and swallowed, so a failure here never stops the exchange
            // from reaching the rest of the chain.
            logger.error("tsf route scg filter set system tag error, ex: {}", ex);
        }

        return chain.filter(exchange);
    }
}
