/*
 * Keeps a Consul instance only if its metadata passes the route filters for the current request.
 * It first runs the route rule handling for the instance's own namespace, not the caller's, so
 * gateway mode is covered. Only after that does it read the filter list from
 * TsfRouteFilterContextHolder and check the instance's metadata against it, and this order must be
 * kept.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.tencent.tsf.discovery.ConsulServer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.context.TsfRouteFilterContextHolder;
import org.springframework.cloud.tsf.route.context.TsfRouteMetadataFilter;
import org.springframework.cloud.tsf.route.util.ConsulServerMetadataUtil;
import org.springframework.cloud.tsf.route.util.TsfRouteInterceptUtil;
import org.springframework.tsf.core.gateway.GatewayModeHolder;

/**
 * Consul Metadata Aware
 * 仅当请求命中规则之后，判断访问实例标签是否存在于过滤链路之内
 */
public class ConsulMetadataAwarePredicate extends ConsulServerEnablePredicate {

    private final static Logger logger = LoggerFactory.getLogger(ConsulMetadataAwarePredicate.class);

    @Override
    protected boolean apply(final ConsulServer consulServer) {
        Map<String, String> consulServerMetadata = consulServer.getMetadata();
        // 直接获取调用的服务实例namespaceId, 而不是调用方namespaceId, 考虑网关模式的特殊情况
        String namespaceId = ConsulServerMetadataUtil.getNamespaceId(consulServer);
        // 处理请求对应的路由规则
        TsfRouteInterceptUtil.handleRequestTsfRouteRule(namespaceId);
        List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList = TsfRouteFilterContextHolder.getCurrentContext().get();
        // The instance metadata goes to the check exactly as the server returns it, so a null map
        // or a missing tag is handled inside checkTsfRouteFilterPredicate.
        Boolean result = TsfRouteInterceptUtil.checkTsfRouteFilterPredicate(tsfRouteMetadataFilterList, consulServerMetadata);
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "[tsf-route] ConsulMetadataAwarePredicate discovery consul metadata aware predicate namespaceId:{}, downstreamNamespaceId:{}, applyResult:{}",
                    namespaceId, GatewayModeHolder.getDownstreamNamespaceId(), result);
        }
        return result;
    }

}
