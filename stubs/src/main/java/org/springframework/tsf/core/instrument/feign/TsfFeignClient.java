/*
 * Stand-in for the framework's Feign client wrapper, only for building and trying the route library;
 * an application brings the real framework.
 */
package org.springframework.tsf.core.instrument.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

public class TsfFeignClient implements Client {

    protected final Client client;

    public TsfFeignClient(Client client) {
        this.client = client;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        return client.execute(request, options);
    }
}
