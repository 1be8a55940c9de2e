/*
 * Handles calls made on a Feign proxy. Object methods are answered by the handler itself, and each
 * interface method is run by its MethodHandler from dispatch, wrapped in route setup. Before the
 * call, it creates a route random number for the thread and records the target's name as the
 * downstream service. The finally block clears the random number whether the call returns or
 * throws. Calls marked as going to another namespace skip both steps.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.InvocationHandlerFactory.MethodHandler;
import feign.Target;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * TSF 路由增强 Feign 调用处理：以 Target 名为下游服务名，调用前生成、调用后清空路由随机数
 */
@Deprecated
public class TsfRouteFeignInvocationHandler implements InvocationHandler {

    private final Target target;

    private final Map<Method, MethodHandler> dispatch;

    public TsfRouteFeignInvocationHandler(Target target, Map<Method, MethodHandler> dispatch) {
        this.target = target;
        this.dispatch = dispatch;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Two proxies are equal when their handlers have equal targets. An argument that is not a
        // proxy makes getInvocationHandler throw IllegalArgumentException, which is answered as
        // false. A null argument becomes equals(null), which is also false.
        if ("equals".equals(method.getName())) {
            try {
                Object otherHandler = args.length > 0 && args[0] != null ? Proxy.getInvocationHandler(args[0]) : null;
                return equals(otherHandler);
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else if ("hashCode".equals(method.getName())) {
            return hashCode();
        } else if ("toString".equals(method.getName())) {
            return toString();
        }
        // For a call to another namespace, no random number is made and no service name is
        // recorded; the MethodHandler runs directly.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            return dispatch.get(method).invoke(args);
        }
        // The number must exist before invoke so that routing during this call reads one value;
        // clearing it in finally keeps the next call on this thread from reusing it.
        RequestRouteDestRandomValueUtil.generateRouteRandomNum();
        // For a HardCodedTarget named "provider", this records "provider".
        TsfContextCore.putDownstreamServiceName(target.name());
        try {
            return dispatch.get(method).invoke(args);
        } finally {
            RequestRouteDestRandomValueUtil.clearRouteRandomNum();
        }
    }

    /**
     * Equality and hash follow target only, so handlers built for equal targets compare equal
     * whatever their dispatch maps hold.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TsfRouteFeignInvocationHandler && target.equals(((TsfRouteFeignInvocationHandler) obj).target);
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
