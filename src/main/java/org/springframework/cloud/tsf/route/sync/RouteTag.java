/*
 * A request condition of a route rule. It is exposed to the tag engine through TagCondition's
 * field, operator and value getters. tagType, such as S or U in the tests, is kept beside them and
 * is not part of TagCondition.
 */
package org.springframework.cloud.tsf.route.sync;

import org.springframework.tsf.tagengine.entity.TagCondition;

/**
 * 路由规则的标签条件
 */
public class RouteTag implements TagCondition {
    private String tagType;
    private String tagField;
    private String tagOperator;
    private String tagValue;

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    @Override
    public String getTagField() {
        return tagField;
    }

    public void setTagField(String tagField) {
        this.tagField = tagField;
    }

    @Override
    public String getTagOperator() {
        return tagOperator;
    }

    public void setTagOperator(String tagOperator) {
        this.tagOperator = tagOperator;
    }

    @Override
    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }
}
