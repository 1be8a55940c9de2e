/*
 * Uses the instance's own namespace, so gateway calls are filtered too, to decide whether region
 * and zone affinity applies. If it does, the instance's TSF_ZONE metadata tag is compared with the
 * local zone from TsfRouteAutoConfiguration, ignoring case. If affinity is off, the instance
 * always passes.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.tencent.tsf.discovery.ConsulServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.cloud.tsf.route.util.ConsulServerMetadataUtil;
import org.springframework.cloud.tsf.route.util.TsfRouteInterceptUtil;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * 可用区断言实现
 * <p>
 * Keeps servers in the caller's TSF zone when region/zone affinity is on for the instance's
 * namespace.
 */
public class ConsulTsfZoneAffinityPredicate extends ConsulServerEnablePredicate {

    private static final Logger logger = LoggerFactory.getLogger(ConsulTsfZoneAffinityPredicate.class);

    @Override
    protected boolean apply(final ConsulServer consulServer) {
        String namespaceId = ConsulServerMetadataUtil.getNamespaceId(consulServer);
        if (TsfRouteInterceptUtil.findRouteRegionZoneAffinityStatus(namespaceId)) {
            // 网关模式下可用区亲和也要走
            String clientZone = TsfRouteAutoConfiguration.getTsfZone();
            // A missing metadata map or a missing TSF_ZONE tag counts as an empty zone. Such an
            // instance matches only when getTsfZone also returns an empty string, since a null
            // local zone never equals an empty one.
            String serverZone = "";
            if (consulServer.getMetadata() != null) {
                serverZone = consulServer.getMetadata().getOrDefault("TSF_ZONE", "");
            }
            // 可用区亲和规则匹配
            boolean applyResult = StringUtils.equalsIgnoreCase(serverZone, clientZone);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "[tsf-route] ConsulTsfZoneAffinityPredicate namespaceId:{}, downstreamNamespaceId:{}, clientZone:{}, serverZone:{}, applyResult:{}",
                        namespaceId, GatewayModeHolder.getDownstreamNamespaceId(), clientZone, serverZone,
                        applyResult);
            }
            // For example, a local zone of zone-1 and an instance tag of ZONE-1 compare as equal
            // and the instance is kept, while zone-2 is filtered out.
            return applyResult;
        }

        // With affinity off for the namespace, no zone filtering happens here.
        return true;
    }

}
