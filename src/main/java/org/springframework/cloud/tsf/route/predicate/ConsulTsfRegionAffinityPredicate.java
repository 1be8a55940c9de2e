/*
 * Filters Consul instances by region when region and zone affinity is enabled for the instance's
 * namespace. It keeps instances whose TSF_REGION tag equals the local region, ignoring case. When
 * affinity is off for that namespace, every instance passes. Because the namespace comes from the
 * instance, gateway-mode calls are filtered the same way.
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

public class ConsulTsfRegionAffinityPredicate extends ConsulServerEnablePredicate {

    private static final Logger logger = LoggerFactory.getLogger(ConsulTsfRegionAffinityPredicate.class);

    @Override
    protected boolean apply(final ConsulServer consulServer) {
        String namespaceId = ConsulServerMetadataUtil.getNamespaceId(consulServer);
        if (TsfRouteInterceptUtil.findRouteRegionZoneAffinityStatus(namespaceId)) {
            // 网关模式下区域亲和也要走
            String clientRegion = TsfRouteAutoConfiguration.getTsfRegion();
            // An instance with no metadata, or with no TSF_REGION tag, is compared as an empty
            // region. It is then kept only if getTsfRegion also returns an empty string, since
            // StringUtils.equalsIgnoreCase never matches null with empty.
            String serverRegion = "";
            if (consulServer.getMetadata() != null) {
                serverRegion = consulServer.getMetadata().getOrDefault("TSF_REGION", "");

            }
            // 区域亲和规则匹配
            boolean applyResult = StringUtils.equalsIgnoreCase(serverRegion, clientRegion);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "[tsf-route] ConsulTsfRegionAffinityPredicate namespaceId:{}, downstreamNamespaceId:{}, clientRegion:{}, serverRegion:{}, applyResult:{}",
                        namespaceId, GatewayModeHolder.getDownstreamNamespaceId(), clientRegion, serverRegion,
                        applyResult);
            }
            // For example, a local region of region-a and an instance tag of REGION-A compare as
            // equal, so the instance is kept.
            return applyResult;
        }

        // With affinity off, this predicate applies no region filtering for this namespace.
        return true;
    }

}
