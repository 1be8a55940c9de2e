/*
 * Callback contract for applying TSF route setup to a RestTemplate.
 */
package org.springframework.cloud.tsf.route.interceptor;

import org.springframework.web.client.RestTemplate;

public interface TsfRouteRestTemplateCustomizer {
    void customize(RestTemplate restTemplate);
}
