/*
 * Decides for each Consul instance whether route rule fallback applies, looking the status up by
 * namespace. It uses the caller's namespace when a caller rule hit is recorded on this thread, and
 * otherwise the instance's own namespace.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.tencent.tsf.discovery.ConsulServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.ConsulServerMetadataUtil;
import org.springframework.cloud.tsf.route.util.TsfRouteInterceptUtil;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * 判断路由规则的兜底（fallback）状态<br>
 * 规则：
 * 1. 已命中调用方规则时，按调用方所在namespace判断
 * 2. 否则按被调用实例所在namespace判断
 */
public class ConsulFallbackCondPredicate extends ConsulServerEnablePredicate {

    private static final Logger logger = LoggerFactory.getLogger(ConsulFallbackCondPredicate.class);

    @Override
    protected boolean apply(final ConsulServer consulServer) {
        String namespaceId = ConsulServerMetadataUtil.getNamespaceId(consulServer);
        // 调用方用到的规则
        boolean hitStatus = ConsulRouteRuleHitPredicate.checkHitStatus();
        // The hit flag is the thread-local one stored by ConsulRouteRuleHitPredicate in record
        // mode. Unless that step has run earlier for the request, this method sees no hit and
        // falls back to the instance's namespace.
        if (hitStatus) {
            namespaceId = TsfContext.getNamespaceId();
        }
        // Non-Consul servers never reach this point, because the base class rejects them before
        // calling here.
        boolean applyResult = TsfRouteInterceptUtil.findRouteRuleFallbackStatus(namespaceId);
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "[tsf-route] ConsulFallbackCondPredicate namespaceId:{}, downstreamNamespaceId:{}, hitStatus:{}, applyResult:{}",
                    namespaceId, GatewayModeHolder.getDownstreamNamespaceId(), hitStatus, applyResult);
        }
        return applyResult;
    }

}
