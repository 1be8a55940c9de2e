/*
 * One condition on an instance. destItemField names an instance attribute, such as
 * TSF_PROG_VERSION, and destItemValue gives the value it must have, such as v2.
 */
package org.springframework.cloud.tsf.route.sync;

import java.util.Objects;

/**
 * 路由目的地的实例条件
 */
public class RouteDestItem {
    private String destItemField;
    private String destItemValue;

    public String getDestItemField() {
        return destItemField;
    }

    public void setDestItemField(String destItemField) {
        this.destItemField = destItemField;
    }

    public String getDestItemValue() {
        return destItemValue;
    }

    public void setDestItemValue(String destItemValue) {
        this.destItemValue = destItemValue;
    }

    /**
     * Value equality on both strings, with null equal to null, so RouteDest.equals can compare
     * item lists by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RouteDestItem that = (RouteDestItem) o;
        return Objects.equals(destItemField, that.destItemField) && Objects.equals(destItemValue, that.destItemValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(destItemField, destItemValue);
    }
}
