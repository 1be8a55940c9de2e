/*
 * Stand-in for the framework's auto-configuration, only for building and trying the route library;
 * an application brings the real framework. Gives the Consul client, the instance list of every
 * Ribbon client, and the settings TsfContext answers from.
 */
package org.springframework.tsf.core.config;

import com.tencent.tsf.consul.TsfConsulClient;
import com.tencent.tsf.discovery.TsfRibbonClientConfiguration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.tsf.core.TsfContext;

@Configuration(proxyBeanMethods = false)
@RibbonClients(defaultConfiguration = TsfRibbonClientConfiguration.class)
public class TsfStubAutoConfiguration {

    public TsfStubAutoConfiguration(Environment environment) {
        TsfContext.init(environment);
    }

    @Bean
    public TsfConsulClient tsfConsulClient(@Value("${spring.cloud.consul.host:localhost}") String host,
                                           @Value("${spring.cloud.consul.port:8500}") int port) {
        return new TsfConsulClient(host, port);
    }
}
