/*
 * Calls each route hook directly and reads TsfContextCore afterwards, all on the test thread. The
 * hooks are the Zuul filter, the Spring Cloud Gateway filter, the RestTemplate interceptor, the
 * Feign request interceptor and the Feign client wrapper. Gateway hooks must record the downstream
 * service, HTTP method and API. Call hooks must keep one route random number per call, and must
 * leave the context untouched when the call goes to another namespace.
 */
package org.springframework.cloud.tsf.route.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.zuul.context.RequestContext;

import feign.Request;
import feign.RequestTemplate;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.tsf.route.constant.TsfGatewayConstant;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignRequestInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouterFeignClientWrapper;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * What each hook puts into the route context of the request its thread serves.
 */
class TsfRouteHooksTest {

    @Test
    void zuulFilterTakesTheServiceFromGatewayModeElseFromTheRequestContext() {
        // RequestContext is per thread, so the filter run on this thread sees the request and
        // attributes set here.
        RequestContext context = RequestContext.getCurrentContext();
        context.setRequest(new MockHttpServletRequest("POST", "/gateway/provider/api"));
        context.set(TsfGatewayConstant.TSF_GATEWAY_REQUEST_SERVICE, "provider");
        context.set(TsfGatewayConstant.TSF_GATEWAY_REQUEST_API, "/api");
        TsfRouteZuulFilter filter = new TsfRouteZuulFilter();
        // A downstream name in GatewayModeHolder wins over the service attribute of the request
        // context.
        GatewayModeHolder.setDownstreamServiceName("consumer");
        filter.run();
        assertThat(TsfContextCore.getDownstreamServiceName()).isEqualTo("consumer");

        // With that name cleared, the service comes from TSF_GATEWAY_REQUEST_SERVICE, the method
        // from the servlet request (POST), and the API from TSF_GATEWAY_REQUEST_API.
        GatewayModeHolder.setDownstreamServiceName(null);
        filter.run();
        assertThat(TsfContextCore.getDownstreamServiceName()).isEqualTo("provider");
        assertThat(TsfContextCore.getRequestHttpMethod()).isEqualTo("POST");
        assertThat(TsfContextCore.getDownstreamApi()).isEqualTo("/api");
    }

    @Test
    void gatewayFilterTakesTheServiceFromTheExchangeAndPassesItOn() {
        // A PUT request whose service and API are given as exchange attributes rather than read
        // from the path.
        ServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.put("/gateway/provider/api"));
        exchange.getAttributes().put(TsfGatewayConstant.API_SERVICE_NAME, "provider");
        exchange.getAttributes().put(TsfGatewayConstant.TSF_GATEWAY_REQUEST_API, "/api");
        AtomicReference<ServerWebExchange> passedOn = new AtomicReference<>();
        // The chain captures what the filter passes on, and block() waits for the filter's Mono
        // before the checks below.
        new TsfRouteScgFilter().filter(exchange, next -> {
            passedOn.set(next);
            return Mono.empty();
        }).block();
        // The filter passes on the exchange itself, not a mutated copy.
        assertThat(passedOn.get()).isSameAs(exchange);
        assertThat(TsfContextCore.getDownstreamServiceName()).isEqualTo("provider");
        assertThat(TsfContextCore.getRequestHttpMethod()).isEqualTo("PUT");
        assertThat(TsfContextCore.getDownstreamApi()).isEqualTo("/api");
    }

    @Test
    void callsKeepOneRouteRandomNumberAndCrossNamespaceCallsSkipRouteSetup() throws Exception {
        MockClientHttpRequest request = new MockClientHttpRequest(HttpMethod.GET, URI.create("http://provider/api"));
        MockClientHttpResponse response = new MockClientHttpResponse(new byte[0], HttpStatus.OK);
        Set<Integer> randomNumbers = new HashSet<>();
        // Five reads inside one execution must all return the same number, so the set ends with
        // size 1.
        new TsfRouteRestTemplateInterceptor().intercept(request, new byte[0], (sent, body) -> {
            for (int i = 0; i < 5; i++) {
                randomNumbers.add(RequestRouteDestRandomValueUtil.getRouterRandomNum());
            }
            return response;
        });
        assertThat(randomNumbers).hasSize(1);

        // The context is cleared so that any value found afterwards can only come from the hooks
        // below.
        TsfContextCore.putDownstreamServiceName(null);
        TsfContextCore.putRequestHttpMethod(null);
        TsfContextCore.putDownstreamApi(null);
        // Marks the call as going to another namespace, after which each hook below must skip its
        // route setup.
        TsfUnitCoreUtil.setTransToOtherNamespace(true);
        // The interceptor still runs the execution and returns its response unchanged.
        assertThat(new TsfRouteRestTemplateInterceptor().intercept(request, new byte[0], (sent, body) -> response))
                .isSameAs(response);
        new TsfRouteFeignRequestInterceptor().apply(new RequestTemplate().method(Request.HttpMethod.GET).uri("/api"));
        Request feignRequest = Request.create(Request.HttpMethod.GET, "http://provider/api", Collections.emptyMap(),
                null, StandardCharsets.UTF_8, null);
        // The client returns null because only the context matters here.
        new TsfRouterFeignClientWrapper((sent, options) -> null).execute(feignRequest, new Request.Options());
        assertThat(TsfContextCore.getDownstreamServiceName()).isNull();
        assertThat(TsfContextCore.getRequestHttpMethod()).isNull();
        assertThat(TsfContextCore.getDownstreamApi()).isNull();
    }
}
