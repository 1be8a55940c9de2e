/*
 * Stand-in for the framework's Consul client, only for building and trying the route library;
 * an application brings the real framework.
 */
package com.tencent.tsf.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.ConsulRawClient;

public class TsfConsulClient extends ConsulClient {

    private final ConsulRawClient rawClient;

    public TsfConsulClient(String host, int port) {
        this(new ConsulRawClient(host, port));
    }

    private TsfConsulClient(ConsulRawClient rawClient) {
        super(rawClient);
        this.rawClient = rawClient;
    }

    public ConsulRawClient consulRawClient() {
        return rawClient;
    }
}
