/*
 * Plain bean for one route metadata condition: a field name, a condition string and a list of
 * values, with a readable toString for logs.
 */
package org.springframework.cloud.tsf.route.context;

import java.util.List;

/**
 * TsfRoute过滤器
 *
 */
public class TsfRouteMetadataFilter {
    /**
     * Metadata field name.
     */
    private String metadataField;
    /**
     * One of the ROUTE_DEST_OPERATOR names.
     */
    private String metadataCond;
    /**
     * Values the condition is applied to.
     */
    private List<String> metadataValue;

    public String getMetadataField() {
        return metadataField;
    }

    public void setMetadataField(String metadataField) {
        this.metadataField = metadataField;
    }

    public String getMetadataCond() {
        return metadataCond;
    }

    public void setMetadataCond(String metadataCond) {
        this.metadataCond = metadataCond;
    }

    public List<String> getMetadataValue() {
        return metadataValue;
    }

    public void setMetadataValue(List<String> metadataValue) {
        // Stores the caller's list reference, so later changes to that list show through this
        // getter.
        this.metadataValue = metadataValue;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TsfRouteMetadataFilter{");
        sb.append("metadataField='").append(metadataField).append('\'');
        sb.append(", metadataCond='").append(metadataCond).append('\'');
        sb.append(", metadataValue=").append(metadataValue);
        sb.append('}');
        return sb.toString();
    }
}
