/*
 * Stand-in for the framework's gateway mode, only for building and trying the route library;
 * an application brings the real framework. A gateway fills it for the request its thread serves.
 */
package org.springframework.tsf.core.gateway;

public final class GatewayModeHolder {

    private static final ThreadLocal<Boolean> GATEWAY_MODE = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<String> DOWNSTREAM_NAMESPACE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_SERVICE_NAME = new ThreadLocal<>();

    private GatewayModeHolder() {
    }

    public static boolean isGatewayMode() {
        return GATEWAY_MODE.get();
    }

    public static void setGatewayMode(boolean gatewayMode) {
        GATEWAY_MODE.set(gatewayMode);
    }

    public static String getDownstreamNamespaceId() {
        return DOWNSTREAM_NAMESPACE_ID.get();
    }

    public static void setDownstreamNamespaceId(String namespaceId) {
        DOWNSTREAM_NAMESPACE_ID.set(namespaceId);
    }

    public static String getDownstreamServiceName() {
        return DOWNSTREAM_SERVICE_NAME.get();
    }

    public static void setDownstreamServiceName(String serviceName) {
        DOWNSTREAM_SERVICE_NAME.set(serviceName);
    }
}
