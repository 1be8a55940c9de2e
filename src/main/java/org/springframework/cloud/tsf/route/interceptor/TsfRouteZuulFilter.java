/*
 * Acts as a Zuul pre filter that runs on every request and copies the downstream service name,
 * HTTP method and API path into TsfContextCore. The service name is taken from GatewayModeHolder
 * or, if that is blank, from the RequestContext entry under TSF_GATEWAY_REQUEST_SERVICE. The path
 * is taken from the entry under TSF_GATEWAY_REQUEST_API. All work sits inside one try block, so a
 * failure only logs and the filter still returns normally.
 */
package org.springframework.cloud.tsf.route.interceptor;

import static org.springframework.cloud.tsf.route.constant.TsfGatewayConstant.TSF_GATEWAY_REQUEST_API;
import static org.springframework.cloud.tsf.route.constant.TsfGatewayConstant.TSF_GATEWAY_REQUEST_SERVICE;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

public class TsfRouteZuulFilter extends ZuulFilter {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteZuulFilter.class);
    @Override
    public boolean shouldFilter() {
        // No condition is checked, so run executes for each request Zuul handles.
        return true;
    }

    @Override
    public Object run() {
        try {
            String serviceName = GatewayModeHolder.getDownstreamServiceName();
            RequestContext ctx = RequestContext.getCurrentContext();
            if (StringUtils.isBlank(serviceName)) {
                // The entry is cast to String, so a value of another type throws
                // ClassCastException, which the catch below logs.
                serviceName = (String)ctx.get(TSF_GATEWAY_REQUEST_SERVICE);
                }
            TsfContextCore.putDownstreamServiceName(serviceName);
            logger.debug ( "tsf route zuul filter, set target service name from requestContext, target service name:" + serviceName );

            TsfContextCore.putRequestHttpMethod(RequestContext.getCurrentContext().getRequest().getMethod());
            logger.debug ( "tsf route zuul filter, set http method from requestContext, http method: " + TsfContextCore.getRequestHttpMethod() );

            // String.valueOf turns a missing entry into the literal string "null" rather than a
            // null reference.
            TsfContextCore.putDownstreamApi(String.valueOf(ctx.get(TSF_GATEWAY_REQUEST_API)));
            logger.debug ( "tsf route zuul filter, set target api path from TsfContextCore, target api path: " + TsfContextCore.getDownstreamApi ());
        } catch (Exception ex) {
            logger.error("tsf route zuul filter set system tag error, ex: {}", ex);
        }
        return null;
    }

    @Override
    public String filterType() {
        // A pre filter, so Zuul calls it before the request is routed.
        return "pre";
    }

    @Override
    public int filterOrder() {
        // Among pre filters Zuul runs lower order values first.
        return 100;
    }
}
