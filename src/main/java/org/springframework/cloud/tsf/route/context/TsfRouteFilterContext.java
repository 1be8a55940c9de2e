package org.springframework.cloud.tsf.route.context;

import java.util.List;

/**
 * Tsf route规则通用标签上下文
 *
 */
public interface TsfRouteFilterContext {
    /**
     * 添加label
     *
     * @param tsfRouteMetadataFilter
     */
    void add(TsfRouteMetadataFilter tsfRouteMetadataFilter);

    /**
     * 获取label
     *
     * @return
     */
    List<TsfRouteMetadataFilter> get();

    /**
     * 清空label内容
     */
    void clear();

    /**
     * 设置label内容
     * @param tsfRouteMetadataFilterList
     */
    void set(List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList);
}
