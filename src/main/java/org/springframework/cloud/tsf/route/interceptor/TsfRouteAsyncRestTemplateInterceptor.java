/*
 * Intercepts AsyncRestTemplate calls before each outgoing request. It copies the target host, HTTP
 * method and URI path into TsfContextCore as the downstream service name, method and API. It then
 * draws a per-request route random number through RequestRouteDestRandomValueUtil and dispatches
 * the call. A call that TsfUnitCoreUtil reports as going to another namespace skips both steps and
 * goes straight through.
 */
package org.springframework.cloud.tsf.route.interceptor;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * TsfRouteAsyncRestTemplateInterceptor是TSF中路由转发时的过滤器实现类，AsyncRestTemplate类型的消费方要使用TSF过滤器的话需要在spring中声明该bean
 *
 */
public class TsfRouteAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteAsyncRestTemplateInterceptor.class);

	@Override
	public int getOrder() {
		// Order value used by code that sorts Ordered beans, where lower values come first.
		return 40;
	}

	@Override
	public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution) throws IOException {
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf CircuitBreaker Async RestTemplate request isTransToOtherNamespace, no need to perform this interceptor");
            }
            return execution.executeAsync(request, body);
        }
        try {
            URI uri = request.getURI();
            TsfContextCore.putDownstreamServiceName(uri.getHost());
            logger.debug("tsf route asyncRestTemplate interceptor, set target service name from HttpRequest, target service name" + TsfContextCore.getDownstreamServiceName());
            TsfContextCore.putRequestHttpMethod(request.getMethod().name());
            logger.debug("tsf route asyncRestTemplate interceptor, set http method from HttpRequest, http method: " + TsfContextCore.getRequestHttpMethod());
            TsfContextCore.putDownstreamApi(uri.getPath());
            logger.debug("tsf route asyncRestTemplate interceptor, set target api path from HttpRequest, target api path: " + TsfContextCore.getDownstreamApi());
        } catch (Exception ex) {
            // A failure while reading the request is logged and swallowed, so the call still
            // proceeds with any context values set before the failure.
            logger.error("tsf route asyncRestTemplate interceptor set system tag error, ex: {}", ex);
        }

        // 根据比例生成当前请求流量比例
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        try {
            return execution.executeAsync(request, body);
        } finally {
            // Runs once executeAsync returns its future or throws, so the random number does not
            // stay on this thread for the next request.
            RequestRouteDestRandomValueUtil.clearRouteRandomNum();
        }
	}
}
