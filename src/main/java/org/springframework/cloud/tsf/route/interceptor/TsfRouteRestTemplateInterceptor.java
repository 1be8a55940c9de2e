/*
 * Does the same for blocking RestTemplate calls. Before dispatch it records the request host, HTTP
 * method and path in TsfContextCore as the downstream service name, method and API. It then
 * generates the route random number for this request. When TsfUnitCoreUtil says the call crosses
 * into another namespace, it performs neither step and executes the request unchanged.
 */
package org.springframework.cloud.tsf.route.interceptor;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.core.Ordered;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * TsfRouteRestTemplateInterceptor是TSF中路由转发时的过滤器实现类，RestTemplate类型的消费方要使用TSF过滤器的话需要在spring中声明该bean
 *
 */
public class TsfRouteRestTemplateInterceptor implements ClientHttpRequestInterceptor, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteRestTemplateInterceptor.class);

	@Override
	public int getOrder() {
		// Order value used by code that sorts Ordered beans, where lower values come first.
		return 40;
	}

	@Override
	public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
            final ClientHttpRequestExecution execution) throws IOException{
           // The namespace check comes first, so cross-namespace calls leave TsfContextCore
           // untouched and get no random number.
           if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Tsf Route RestTemplate request isTransToOtherNamespace, no need to perform this interceptor");
                }
                    return execution.execute(request,body);
           }
          try{
          URI uri = request.getURI();
          TsfContextCore.putDownstreamServiceName(uri.getHost());
      		logger.debug("tsf route restTemplate interceptor, set target service name from HttpRequest, target service name:"+TsfContextCore.getDownstreamServiceName());
           TsfContextCore.putRequestHttpMethod(request.getMethod().name());
           logger.debug ( "tsf route restTemplate interceptor, set http method from HttpRequest, http method: " + TsfContextCore.getRequestHttpMethod () );
           TsfContextCore.putDownstreamApi(uri.getPath());
           logger.debug ( "tsf route restTemplate interceptor, set target api path from HttpRequest, target api path: " + TsfContextCore.getDownstreamApi ());
          }catch(Exception ex){
            // Errors while copying request details are logged and ignored, so routing data may be
            // partly set but the call still goes out.
            logger.error("tsf route restTemplate interceptor set system tag error",ex);
          }

        // 根据比例生成当前请求流量比例
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        try {
            return execution.execute(request, body);
        } finally {
            // Cleared in finally so that an exception from execute still removes the random number
            // from this thread.
            RequestRouteDestRandomValueUtil.clearRouteRandomNum();
        }
	}

}
