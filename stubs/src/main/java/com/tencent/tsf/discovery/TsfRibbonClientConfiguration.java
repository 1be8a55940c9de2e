/*
 * Stand-in for the framework's Ribbon client configuration, only for building and trying the route
 * library: every Ribbon client reads its servers through TsfServerList.
 */
package com.tencent.tsf.discovery;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ServerList;
import com.tencent.tsf.consul.TsfConsulClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class TsfRibbonClientConfiguration {

    @Bean
    public ServerList<?> ribbonServerList(IClientConfig config, TsfConsulClient client) {
        return new TsfServerList(client, config.getClientName());
    }
}
