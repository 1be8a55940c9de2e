/*
 * Holds, for one namespace, whether instances in the caller's zone and region are preferred.
 * affinity is a Boolean, so it may be null as well as true or false.
 */
package org.springframework.cloud.tsf.route.sync;

/**
 * 命名空间的就近（同区域/同可用区）访问策略
 */
public class RouteAffinity {
    private String namespaceId;
    private Boolean affinity;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public Boolean getAffinity() {
        return affinity;
    }

    public void setAffinity(Boolean affinity) {
        this.affinity = affinity;
    }
}
