/*
 * Holds the string keys that the gateway filters use to read the downstream service name and API
 * path from request attributes.
 */
package org.springframework.cloud.tsf.route.constant;

/**
 * TSF gateway 相关配置
 *
 */
public class TsfGatewayConstant {
    public static final String API_SERVICE_NAME = "TsfContextApiServiceName";
    public static final String TSF_GATEWAY_REQUEST_SERVICE = "tsf_gateway_request_service";
    public static final String TSF_GATEWAY_REQUEST_API = "tsf_gateway_request_api";
}
