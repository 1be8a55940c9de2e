/*
 * Copies the HTTP method and URL of each outgoing Feign request into TsfContextCore so that later
 * routing steps can read them. Requests that are being forwarded to another namespace are left
 * alone.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * TSF 路由增强请求拦截器
 *
 */
public class  TsfRouteFeignRequestInterceptor implements RequestInterceptor, Ordered {

    private static final Logger logger = LoggerFactory.getLogger(TsfRouteFeignRequestInterceptor.class);

    @Override
    public int getOrder() {
        // The order value is 30 among Ordered beans, where lower values come first.
        return 30;
    }

    @Override
    public void apply(RequestTemplate template) {
        // For a cross-namespace transfer, neither the context nor the template is touched, and the
        // request goes on as built.
        if(TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf Route Feign request isTransToOtherNamespace, no need to perform this interceptor");
            }
            return;
        }
        try {
            // 获取 http method
            TsfContextCore.putRequestHttpMethod(template.method());
            logger.debug("tsf route feign interceptor, set http method from RequestTemplate, http method: {}", TsfContextCore.getRequestHttpMethod());

            // 获取 target api path
            TsfContextCore.putDownstreamApi(template.url());
            logger.debug("tsf route feign interceptor, set target api path from RequestTemplate, target api path:{}", TsfContextCore.getDownstreamApi());

        } catch (Exception ex) {
            // Any exception here is only logged, so a failure to record the method or path does
            // not stop the request from being sent.
            logger.error("tsf route feign interceptor set system tag error, ex: {}", ex);
        }
    }

}
