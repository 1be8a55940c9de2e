/*
 * After Spring initializes a FeignContext bean, replaces it with a TsfRouterFeignContext that
 * wraps the original, so Feign clients are built through the routing-aware context.
 */
package org.springframework.cloud.tsf.route.interceptor.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.openfeign.FeignContext;

/**
 * TsfRouterFeignContext bean 替换
 *
 */
public class TsfRouterFeignContextBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(final Object bean,
            final String beanName) throws BeansException {
        // The second check stops an already wrapped context from being wrapped a second time.
        if (bean instanceof FeignContext && !(bean instanceof TsfRouterFeignContext)) {
            return new TsfRouterFeignContext((FeignContext) bean);
        }
        return bean;
    }

}
