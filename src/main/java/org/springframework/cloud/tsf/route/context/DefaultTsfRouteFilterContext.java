/*
 * Backs a route filter context with one mutable ArrayList. Single filters or whole lists are
 * appended to it, and set replaces its contents.
 */
package org.springframework.cloud.tsf.route.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Tsf 路由上下文 默认实现
 *
 */
public class DefaultTsfRouteFilterContext implements TsfRouteFilterContext {
    /**
     * filter列表
     */
    private final List<TsfRouteMetadataFilter> filters = new ArrayList<>();

    @Override
    public void add(final TsfRouteMetadataFilter tsfRouteMetadataFilter) {
        this.filters.add(tsfRouteMetadataFilter);
    }

    public void add(List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList) {
        this.filters.addAll(tsfRouteMetadataFilterList);
    }

    @Override
    public List<TsfRouteMetadataFilter> get() {
        // Returns the live list rather than a copy, so changes a caller makes to it change this
        // context.
        return this.filters;
    }

    @Override
    public void clear() {
        this.filters.clear();
    }

    @Override
    public  void set(List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList){
        // Clear runs before add on the same list, so calling set with the list returned by get
        // leaves the context empty.
        clear();
        add(tsfRouteMetadataFilterList);
    }
}
