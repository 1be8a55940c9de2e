/*
 * Route rules of one microservice in one namespace. It is filled by mapping documents such as the
 * list stored under route/ns1/provider in the tests.
 */
package org.springframework.cloud.tsf.route.sync;

import java.util.List;

/**
 * 一个服务的路由规则组
 */
public class RouteRuleGroup {
    private String namespaceId;
    private String microserviceName;
    /**
     * The rule tests show that true lets a call reach all instances when the hit rule's
     * destinations match none, while false leaves no instance.
     */
    private Boolean fallbackStatus;
    private List<RouteRule> ruleList;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getMicroserviceName() {
        return microserviceName;
    }

    public void setMicroserviceName(String microserviceName) {
        this.microserviceName = microserviceName;
    }

    public Boolean getFallbackStatus() {
        return fallbackStatus;
    }

    public void setFallbackStatus(Boolean fallbackStatus) {
        this.fallbackStatus = fallbackStatus;
    }

    public List<RouteRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<RouteRule> ruleList) {
        this.ruleList = ruleList;
    }
}
