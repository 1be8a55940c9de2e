/*
 * One rule of a group: tagList holds the request conditions, and destList the weighted
 * destinations used when those conditions hold.
 */
package org.springframework.cloud.tsf.route.sync;

import java.util.List;

/**
 * 路由规则：标签条件和目的地
 */
public class RouteRule {
    private List<RouteTag> tagList;
    private List<RouteDest> destList;

    public List<RouteTag> getTagList() {
        return tagList;
    }

    public void setTagList(List<RouteTag> tagList) {
        this.tagList = tagList;
    }

    public List<RouteDest> getDestList() {
        return destList;
    }

    public void setDestList(List<RouteDest> destList) {
        this.destList = destList;
    }
}
