/*
 * Adds TSF route handling to each kind of HTTP client or gateway found on the classpath:
 * RestTemplate, AsyncRestTemplate, Feign, Zuul and Spring Cloud Gateway. Each template type is
 * handled in two passes. First, the post-processor bean method walks the template beans that
 * already exist and adds the shared interceptor to them. Then it returns a BeanPostProcessor that
 * adds the same interceptor to templates initialized later. The contains checks leave one copy per
 * template when both passes see it. A nested configuration whose client class is absent is
 * skipped.
 */
package org.springframework.cloud.tsf.route.config;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteRestTemplateInterceptor;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteScgFilter;
import org.springframework.cloud.tsf.route.interceptor.TsfRouteZuulFilter;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouteFeignRequestInterceptor;
import org.springframework.cloud.tsf.route.interceptor.feign.TsfRouterFeignContextBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * 部分配置的加载类
 */
@Configuration
public class TsfRouteFilterAutoConfiguration {

    /**
     * 针对使用RestTemplate的消费端的路由处理
     */
    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfRouteRestTemplateConfig implements ApplicationContextAware {
        /**
         * Spring sets this through setApplicationContext while it initializes this configuration
         * instance, so it is filled before the bean methods below run.
         */
        private ApplicationContext context;

        /**
         * There is one shared instance. Both the eager pass and the post-processor add this same
         * object, which is why contains can detect an earlier addition.
         */
        @Bean
        public TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor() {
            return new TsfRouteRestTemplateInterceptor();
        }

        @Bean
        BeanPostProcessor tsfRouteRestTemplateInterceptorPostProcessor(
                final TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor) {

            // getBeansOfType creates any RestTemplate bean not yet created. A template built this
            // early misses the post-processor returned below, so it is handled here instead.
            Map<String, RestTemplate> beans = this.context.getBeansOfType(RestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (RestTemplate restTemplate : beans.values()) {
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    // When the interceptor list is null, the template keeps its list. Otherwise
                    // the interceptor is appended to the end without sorting, unlike the
                    // asynchronous path.
                    if (null != interceptors && !interceptors.contains(tsfRouteRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteRestTemplateInterceptor);
                    }
                    restTemplate.setInterceptors(interceptors);
                }
            }
            return new TsfRouteInterceptorPostProcessor(tsfRouteRestTemplateInterceptor);
        }

        /**
         * Handles templates initialized after this processor is registered. It changes only
         * RestTemplate beans and returns every bean as the same object, changed or not.
         */
        private static class TsfRouteInterceptorPostProcessor implements BeanPostProcessor {
            private TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor;

            TsfRouteInterceptorPostProcessor(TsfRouteRestTemplateInterceptor tsfRouteRestTemplateInterceptor) {
                this.tsfRouteRestTemplateInterceptor = tsfRouteRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Other beans pass through untouched, as in the before-initialization hook above.
                if (bean instanceof RestTemplate) {
                    RestTemplate restTemplate = (RestTemplate) bean;
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(this.tsfRouteRestTemplateInterceptor)) {
                        interceptors.add(this.tsfRouteRestTemplateInterceptor);
                        // Here the list is set back only when the interceptor was added. The eager
                        // pass sets it back on every template.
                        restTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }
    }

    /**
     * 针对使用AsyncRestTemplate的消费端的路由处理
     */
    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfRouteAsyncRestTemplateConfig implements ApplicationContextAware {
        private ApplicationContext context;

        @Bean
        public TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor() {
            return new TsfRouteAsyncRestTemplateInterceptor();
        }

        @Bean
        BeanPostProcessor tsfRouteAsyncRestTemplateInterceptorPostProcessor(
                final TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor) {

            // The same eager pass as for RestTemplate, covering AsyncRestTemplate beans that exist
            // before the post-processor returned below is registered.
            Map<String, AsyncRestTemplate> beans = this.context.getBeansOfType(AsyncRestTemplate.class);
            if (null != beans && !beans.isEmpty()) {
                for (AsyncRestTemplate asyncRestTemplate : beans.values()) {
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfRouteAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfRouteAsyncRestTemplateInterceptor);
                        //按优先级对拦截器排序
                        AnnotationAwareOrderComparator.sort(interceptors);
                        // After sorting, the TSF interceptor's position depends on its declared
                        // order, not on when it was appended.
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
            }
            return new TsfRouteAsyncRestTemplatePostProcessor(tsfRouteAsyncRestTemplateInterceptor);
        }

        private static class TsfRouteAsyncRestTemplatePostProcessor implements BeanPostProcessor {

            private TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor;

            TsfRouteAsyncRestTemplatePostProcessor(
                    TsfRouteAsyncRestTemplateInterceptor tsfRouteAsyncRestTemplateInterceptor) {
                this.tsfRouteAsyncRestTemplateInterceptor = tsfRouteAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Mirrors the RestTemplate post-processor but sorts after adding, so templates
                // created later end up in the same order the eager pass gives.
                if (bean instanceof AsyncRestTemplate) {
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(this.tsfRouteAsyncRestTemplateInterceptor)) {
                        interceptors.add(this.tsfRouteAsyncRestTemplateInterceptor);
                        //按优先级对拦截器排序
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }
                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }
    }

    /**
     * 针对使用Feign客户端的消费端的路由处理
     */
    @ConditionalOnClass(Feign.class)
    @ConditionalOnMissingBean
    @Bean
    public TsfRouteFeignRequestInterceptor tsfRouteFeignRequestInterceptor() {
        // With no attributes, @ConditionalOnMissingBean matches on the return type, so an
        // application-defined TsfRouteFeignRequestInterceptor takes the place of this one.
        return new TsfRouteFeignRequestInterceptor();
    }

    @Bean
    @ConditionalOnClass(Feign.class)
    TsfRouterFeignContextBeanPostProcessor tsfRouterFeignContextBeanPostProcessor(BeanFactory beanFactory) {
        // Registered whenever Feign is on the classpath. The BeanFactory parameter is not passed
        // to the processor.
        return new TsfRouterFeignContextBeanPostProcessor();
    }

    /**
     * 针对使用Zuul的场景的部分配置加载
     */
    @Configuration
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    static class TsfZuulFilterConfig {

        @Bean
        public TsfRouteZuulFilter zuulFilter() {
            // The class check above is done by name, so this configuration can be parsed without
            // Zuul on the classpath. The filter is registered under the bean name zuulFilter.
            return new TsfRouteZuulFilter();
        }
    }

    /**
     * 针对使用Spring Cloud Gateway的场景的部分配置加载
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class TsfScgFilterConfig {

        @Bean
        public TsfRouteScgFilter scgFilter() {
            // The check against the gateway's GlobalFilter is likewise by name. The filter is
            // registered as scgFilter.
            return new TsfRouteScgFilter();
        }
    }
}
