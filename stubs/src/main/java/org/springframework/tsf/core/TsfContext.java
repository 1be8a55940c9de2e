/*
 * Stand-in for the framework's application context, only for building and trying the route library;
 * an application brings the real framework. Answers from the application's settings.
 */
package org.springframework.tsf.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.core.env.PropertyResolver;

public final class TsfContext {

    private static String namespaceId = "";
    private static String applicationId;
    private static String groupId;
    private static String localIp;
    private static String applicationVersion;
    private static String serviceName;

    private TsfContext() {
    }

    public static void init(PropertyResolver settings) {
        namespaceId = settings.getProperty("tsf_namespace_id", "");
        applicationId = settings.getProperty("tsf_application_id");
        groupId = settings.getProperty("tsf_group_id");
        applicationVersion = settings.getProperty("tsf_prog_version");
        serviceName = settings.getProperty("spring.application.name");
        try {
            localIp = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            localIp = InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getNamespaceId() {
        return namespaceId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getGroupId() {
        return groupId;
    }

    public static String getLocalIp() {
        return localIp;
    }

    public static String getApplicationVersion() {
        return applicationVersion;
    }

    public static String getServiceName() {
        return serviceName;
    }
}
