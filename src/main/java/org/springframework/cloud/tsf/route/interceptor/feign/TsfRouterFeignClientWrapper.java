/*
 * Wraps a Feign Client so that each call first generates a route random number and stores the
 * target URL's host as the downstream service name. The random number is then cleared once the
 * wrapped client returns or throws. Requests being forwarded to another namespace skip all of this
 * and go straight to the wrapped client.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.instrument.feign.TsfFeignClient;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * TSF 路由增强 Feign Client 包装
 *
 */
public class TsfRouterFeignClientWrapper extends TsfFeignClient {

    private static final Logger logger = LoggerFactory.getLogger(TsfRouterFeignClientWrapper.class);

    public TsfRouterFeignClientWrapper(Client client) {
        super(client);
        logger.info("[TSF ROUTER] TsfRouterFeignClientWrapper wrapped client:{}. ", client);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        if(TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf Route Feign Client Wrapper request isTransToOtherNamespace, no need to perform this wrapper");
            }
            return client.execute(request, options);
        }
        // 生成随机数
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        // 记录下游服务名
        try {
            URL url = new URL(request.url());
            String host = url.getHost();
            logger.debug("tsf route feign client aop to get downstream service name: {}", host);
            TsfContextCore.putDownstreamServiceName(host);
        } catch (Throwable t) {
            logger.error("tsf route feign client aop to get downstream service name occur exception", t);
        }
        // The finally block clears the random number generated above, whether the wrapped client
        // returns normally or throws.
        try {
            return client.execute(request, options);
        } finally {
            // 清空路由随机数
            RequestRouteDestRandomValueUtil.clearRouteRandomNum();
        }
    }
}
