/*
 * Finds an instance's namespace by reading TSF_NAMESPACE_ID from its Consul metadata. When that
 * entry is null or empty, it falls back to the namespace of the current context.
 */
package org.springframework.cloud.tsf.route.util;

import com.tencent.tsf.discovery.ConsulServer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.tsf.core.TsfContext;

/**
 * 从consul的serverMetadata中获取相关信息
 */
public class ConsulServerMetadataUtil {
    private final static Logger logger = LoggerFactory.getLogger(ConsulServerMetadataUtil.class);

    /**
     * 获取实例的namespaceId，元数据中没有时取当前上下文的namespaceId
     */
    public static String getNamespaceId(ConsulServer consulServer) {
        Map<String, String> consulServerMetadata = consulServer.getMetadata();
        if (logger.isDebugEnabled()) {
            logger.debug("[tsf-route] ConsulServerMetadataUtil getNamespaceId consulServerMetadata:{}", consulServerMetadata);
        }
        // The metadata map is dereferenced with no null check, so the instance must supply a map.
        String namespaceId = consulServerMetadata.get("TSF_NAMESPACE_ID");
        if (StringUtils.isEmpty(namespaceId)) {
            namespaceId = TsfContext.getNamespaceId();
        }
        return namespaceId;
    }


}
