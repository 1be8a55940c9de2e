/*
 * Keeps one route filter context per thread, created empty on first access and discarded by
 * clearCurrentContext.
 */
package org.springframework.cloud.tsf.route.context;

/**
 * Tsf通用标签保留器
 *
 */
public class TsfRouteFilterContextHolder {
    /**
     * Being inheritable, a thread started while its parent holds a context gets the same context
     * object, so both threads share one filter list.
     */
    private static final ThreadLocal<TsfRouteFilterContext> contextHolder = new InheritableThreadLocal<TsfRouteFilterContext>() {
        @Override
        protected DefaultTsfRouteFilterContext initialValue() {
            return new DefaultTsfRouteFilterContext();
        }
    };

    public static TsfRouteFilterContext getCurrentContext(){
        return contextHolder.get();
    }

    public static void clearCurrentContext(){
        contextHolder.remove();
    }
}
