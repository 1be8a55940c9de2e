/*
 * Builds the invocation handler for each Feign client proxy, returning a new
 * TsfRouteFeignInvocationHandler that receives the client's target and its method-to-handler
 * dispatch map.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.InvocationHandlerFactory;
import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

@Deprecated
public final class TsfRouteFeignInvocationHandlerFactory implements InvocationHandlerFactory {

    @Override
    public InvocationHandler create(Target target, Map<Method, MethodHandler> dispatch) {
        return new TsfRouteFeignInvocationHandler(target, dispatch);
    }

}
