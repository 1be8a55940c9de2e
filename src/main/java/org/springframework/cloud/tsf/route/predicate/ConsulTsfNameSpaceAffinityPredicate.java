/*
 * Keeps only instances in the expected namespace. In gateway mode that is the downstream namespace
 * from GatewayModeHolder; otherwise it is the caller's own namespace from TsfContext.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.tencent.tsf.discovery.ConsulServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.ConsulServerMetadataUtil;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * 同命名空间断言实现
 */
public class ConsulTsfNameSpaceAffinityPredicate extends ConsulServerEnablePredicate {

    private final Logger logger = LoggerFactory.getLogger(ConsulTsfNameSpaceAffinityPredicate.class);

    @Override
    protected boolean apply(ConsulServer consulServer) {
        String namespaceId = ConsulServerMetadataUtil.getNamespaceId(consulServer);
        if (GatewayModeHolder.isGatewayMode()) {
            // equals is called on the instance's namespace id, so that id must not be null in
            // gateway mode.
            boolean applyResult = namespaceId.equals(GatewayModeHolder.getDownstreamNamespaceId());
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "[tsf-route] ConsulTsfNameSpaceAffinityPredicate namespaceId:{}, downstreamNamespaceId:{}, applyResult:{}",
                        namespaceId, GatewayModeHolder.getDownstreamNamespaceId(), applyResult);
            }
            return applyResult;
        }
        // Outside gateway mode, an instance is kept only when both ids are equal; for example,
        // ns-a against ns-a passes and ns-a against ns-b is filtered out.
        return TsfContext.getNamespaceId().equals(namespaceId);
    }

}
