/*
 * Serves both sides of a routed call from one Spring Boot class. The load-balanced templates and
 * the Feign client Provider all address the service name provider, so each /call endpoint returns
 * the /echo text of whichever instance routing picked. The version in that text shows which
 * instance was chosen.
 */
package org.springframework.cloud.tsf.route.example;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.tsf.route.annotation.EnableTsfRoute;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * One application in two roles: an instance of "provider" answers /echo with its version and port; a caller calls
 * provider's /echo through RestTemplate, AsyncRestTemplate and Feign, each routed by the TSF route rules.
 */
@SpringBootApplication
@EnableTsfRoute
@EnableFeignClients
@RestController
public class ExampleApplication {

    /**
     * Empty when tsf_prog_version is unset, which leaves a double space in the echo text.
     */
    @Value("${tsf_prog_version:}")
    private String version;

    /**
     * Defaults to 8080 when server.port is unset, matching Boot's own default.
     */
    @Value("${server.port:8080}")
    private int port;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AsyncRestTemplate asyncRestTemplate;

    @Autowired
    private Provider provider;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @LoadBalanced
    static RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    @LoadBalanced
    static AsyncRestTemplate asyncRestTemplate() {
        return new AsyncRestTemplate();
    }

    /**
     * For example, version v2 on port 8081 gives "provider v2 on port 8081".
     */
    @GetMapping("/echo")
    public String echo() {
        return "provider " + version + " on port " + port;
    }

    @GetMapping("/call/rest")
    public String callRest() {
        return restTemplate.getForObject("http://provider/echo", String.class);
    }

    /**
     * get() blocks until the response arrives, and a failed call surfaces as ExecutionException.
     */
    @GetMapping("/call/async")
    public String callAsync() throws InterruptedException, ExecutionException {
        return asyncRestTemplate.getForEntity("http://provider/echo", String.class).get().getBody();
    }

    @GetMapping("/call/feign")
    public String callFeign() {
        return provider.echo();
    }

    /**
     * The client name provider is the service name the calls are routed to.
     */
    @FeignClient("provider")
    interface Provider {
        @GetMapping("/echo")
        String echo();
    }
}
