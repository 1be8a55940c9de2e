/*
 * Pairs a weight with the instance conditions of one destination of a route rule.
 */
package org.springframework.cloud.tsf.route.sync;

import java.util.List;
import java.util.Objects;

/**
 * 路由目的地：权重和实例条件；相同内容的目的地相等
 */
public class RouteDest {
    private Integer destWeight;
    private List<RouteDestItem> destItemList;

    public Integer getDestWeight() {
        return destWeight;
    }

    public void setDestWeight(Integer destWeight) {
        this.destWeight = destWeight;
    }

    public List<RouteDestItem> getDestItemList() {
        return destItemList;
    }

    public void setDestItemList(List<RouteDestItem> destItemList) {
        this.destItemList = destItemList;
    }

    /**
     * Equal when weight and item list match by value. List.equals compares items in order using
     * RouteDestItem.equals, so the same items in another order differ, and a null field equals
     * only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RouteDest routeDest = (RouteDest) o;
        return Objects.equals(destWeight, routeDest.destWeight) && Objects.equals(destItemList, routeDest.destItemList);
    }

    /**
     * Built from the same two fields as equals, so equal destinations hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(destWeight, destItemList);
    }
}
