/*
 * Stand-in for the framework's Ribbon server of a Consul instance, only for building and trying the
 * route library; an application brings the real framework.
 */
package com.tencent.tsf.discovery;

import com.netflix.loadbalancer.Server;

import java.util.Collections;
import java.util.Map;

public class ConsulServer extends Server {

    private final Map<String, String> metadata;

    public ConsulServer(String host, int port, Map<String, String> metadata) {
        super(host, port);
        this.metadata = metadata == null ? Collections.emptyMap() : metadata;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
