/*
 * Sits in front of an existing FeignContext. Every lookup goes to delegate, and the result passes
 * through wrap, which puts a Feign Client inside a TsfRouterFeignClientWrapper and returns
 * anything else untouched. Map lookups are copied into a new map with each value wrapped the same
 * way, and destroy is forwarded to delegate.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import feign.Client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignContext;

/**
 * TSF 路由增强 FeignContext：查找都交给被替换的 FeignContext，交出的 Feign Client 包装为 TsfRouterFeignClientWrapper
 */
public class TsfRouterFeignContext extends FeignContext {

    private final FeignContext delegate;

    public TsfRouterFeignContext(FeignContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T> T getInstance(String name, Class<T> type) {
        return wrap(delegate.getInstance(name, type));
    }

    @Override
    public <T> Map<String, T> getInstances(String name, Class<T> type) {
        return wrapAll(delegate.getInstances(name, type));
    }

    @Override
    public <T> T getInstanceWithoutAncestors(String name, Class<T> type) {
        return wrap(delegate.getInstanceWithoutAncestors(name, type));
    }

    @Override
    public <T> Map<String, T> getInstancesWithoutAncestors(String name, Class<T> type) {
        return wrapAll(delegate.getInstancesWithoutAncestors(name, type));
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @SuppressWarnings("unchecked")
    private <T> T wrap(T instance) {
        // The second check keeps a client that is already a wrapper from being wrapped twice; null
        // fails both instanceof tests and comes back as null.
        if (instance instanceof Client && !(instance instanceof TsfRouterFeignClientWrapper)) {
            return (T) new TsfRouterFeignClientWrapper((Client) instance);
        }
        return instance;
    }

    /**
     * Null passes through as null. Otherwise a new LinkedHashMap keeps delegate's iteration order
     * and leaves delegate's own map unchanged.
     */
    private <T> Map<String, T> wrapAll(Map<String, T> instances) {
        if (instances == null) {
            return null;
        }
        Map<String, T> wrapped = new LinkedHashMap<>();
        instances.forEach((name, instance) -> wrapped.put(name, wrap(instance)));
        return wrapped;
    }
}
