/*
 * Stand-in for the framework's Ribbon server list, only for building and trying the route library;
 * an application brings the real framework. Reads the passing instances of one service from Consul;
 * an instance's metadata comes from its "key=value" tags.
 */
package com.tencent.tsf.discovery;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.ServerList;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class TsfServerList implements ServerList<ConsulServer> {

    private final TsfConsulClient client;

    private final String serviceName;

    public TsfServerList(TsfConsulClient client, String serviceName) {
        this.client = client;
        this.serviceName = serviceName;
    }

    @Override
    public List<ConsulServer> getInitialListOfServers() {
        return getUpdatedListOfServers();
    }

    @Override
    public List<ConsulServer> getUpdatedListOfServers() {
        List<ConsulServer> servers = new ArrayList<>();
        for (HealthService healthService : client.getHealthServices(serviceName, true, QueryParams.DEFAULT).getValue()) {
            HealthService.Service service = healthService.getService();
            Map<String, String> metadata = new HashMap<>();
            if (service.getTags() != null) {
                for (String tag : service.getTags()) {
                    int separator = tag.indexOf('=');
                    if (separator > 0) {
                        metadata.put(tag.substring(0, separator), tag.substring(separator + 1));
                    }
                }
            }
            String host = StringUtils.hasText(service.getAddress()) ? service.getAddress()
                    : healthService.getNode().getAddress();
            servers.add(new ConsulServer(host, service.getPort(), metadata));
        }
        return servers;
    }
}
