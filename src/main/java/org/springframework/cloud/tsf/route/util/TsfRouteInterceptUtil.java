/*
 * Decides which route rule applies to an outgoing request and turns the chosen destination into
 * metadata filters that instances are later checked against. handleRequestTsfRouteRule first
 * clears the filter context. It then finds the rule group for the downstream service; in gateway
 * mode it switches to the downstream namespace and service, and a missing group triggers a
 * blocking fetch. It takes the first rule whose tags all match, picks a weighted destination and
 * stores the resulting filters in TsfRouteFilterContextHolder. checkTsfRouteFilterPredicate tests
 * one instance's metadata against such filters. The fallback and affinity lookups switch namespace
 * the same way and return true when nothing is found.
 */
package org.springframework.cloud.tsf.route.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.constant.TsfRouteConstant;
import org.springframework.cloud.tsf.route.context.TsfRouteFilterContextHolder;
import org.springframework.cloud.tsf.route.context.TsfRouteMetadataFilter;
import org.springframework.cloud.tsf.route.sync.RouteAffinity;
import org.springframework.cloud.tsf.route.sync.RouteDest;
import org.springframework.cloud.tsf.route.sync.RouteDestItem;
import org.springframework.cloud.tsf.route.sync.RouteRule;
import org.springframework.cloud.tsf.route.sync.RouteRuleGroup;
import org.springframework.cloud.tsf.route.sync.RouteTag;
import org.springframework.cloud.tsf.route.sync.TsfRouteAffinityManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteRuleManager;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.springframework.tsf.tagengine.util.TagConditionUtil;
import org.springframework.util.CollectionUtils;

public class TsfRouteInterceptUtil {
    private final static Logger logger = LoggerFactory.getLogger(TsfRouteInterceptUtil.class);

    /**
     * 获取路由规则的fallback状态
     *
     * @return 路由规则的fallback状态，没有规则时返回true
     */
    public static Boolean findRouteRuleFallbackStatus(String namespaceId) {
        // With no namespace no group can be found, so the default of true is returned.
        if (namespaceId == null) {
            return Boolean.TRUE;
        }
        String serviceName = TsfContextCore.getDownstreamServiceName();
        RouteRuleGroup routeRuleGroup = null;
        // 网关模式下，使用下游的命名空间和服务名，规则不存在时触发路由规则拉取
        if (GatewayModeHolder.isGatewayMode()) {
            namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
            serviceName = GatewayModeHolder.getDownstreamServiceName();
            routeRuleGroup = TsfRouteRuleManager.getRouteRuleGroup(namespaceId, serviceName);
            if (routeRuleGroup == null) {
                // The blocking fetch runs only when this namespace was not scheduled before;
                // otherwise nothing loads and the lookup below may still return null.
                TsfRouteRuleManager.scheduleTask(namespaceId, false, true);
            }
        }

        // Outside gateway mode this is the only lookup. In gateway mode it retries after a fetch
        // that may have just filled the cache.
        if (routeRuleGroup == null) {
            routeRuleGroup = TsfRouteRuleManager.getRouteRuleGroup(namespaceId, serviceName);
        }

        logger.debug("tsf route, find route rule fallback status, dest service name: {}, routeRuleGroup: {}", serviceName, routeRuleGroup);
        if (routeRuleGroup == null) {
            logger.debug("can't get service route rule fallback status, serviceName={}", serviceName);
            return Boolean.TRUE;
        }
        return routeRuleGroup.getFallbackStatus();
    }

    /**
     * 获取路由的亲和性同区域或同可用区状态
     *
     * @return 亲和性的同区域或同可用区的状态
     */
    public static Boolean findRouteRegionZoneAffinityStatus(String namespaceId) {
        if (namespaceId == null) {
            return Boolean.TRUE;
        }
        RouteAffinity affinity = null;
        // 网关模式下，使用下游的命名空间，亲和性规则不存在时触发规则拉取
        if (GatewayModeHolder.isGatewayMode()) {
            namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
            affinity = TsfRouteAffinityManager.getAffinity(namespaceId);
            if (affinity == null) {
                // A blocking affinity fetch runs only when the namespace was not yet scheduled, as
                // with route rules above.
                TsfRouteAffinityManager.scheduleTask(namespaceId, false, true);
            }
        }
        if (affinity == null) {
            affinity = TsfRouteAffinityManager.getAffinity(namespaceId);
        }
        if (affinity != null) {
            return affinity.getAffinity();
        }
        return Boolean.TRUE;
    }

    /**
     * 检查实例元数据过滤条件
     *
     * @param tsfRouteMetadataFilterList 元数据过滤条件列表
     * @param consulServerMetadata 实例元数据
     * @return 实例是否满足所有过滤条件
     */
    public static Boolean checkTsfRouteFilterPredicate(List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList, Map<String, String> consulServerMetadata) {
        logger.debug("tsf route, check tsf route filter predicate, tsfRouteMetadataFilterList: {}, consulServerMetadata: {}", tsfRouteMetadataFilterList, consulServerMetadata);
        // An empty or null filter list lets every instance pass, even one with null metadata.
        if (!CollectionUtils.isEmpty(tsfRouteMetadataFilterList)) {
            if (consulServerMetadata == null) {
                return false;
            }

            for (TsfRouteMetadataFilter tsfRouteMetadataFilter : tsfRouteMetadataFilterList) {
                String filterField = tsfRouteMetadataFilter.getMetadataField();
                String filterCond = tsfRouteMetadataFilter.getMetadataCond();
                List<String> filterValueList = tsfRouteMetadataFilter.getMetadataValue();

                String consulServerMetadataValue = consulServerMetadata.get(filterField);
                // EQUAL needs the instance's value to be in the list, and NOT_IN needs it to be
                // absent; a missing field reads as null. Any other condition is skipped. Example:
                // field version EQUAL [v1] against metadata {version=v2} returns false.
                if (StringUtils.equals(filterCond, TsfRouteConstant.ROUTE_DEST_OPERATOR.EQUAL) && !filterValueList.contains(consulServerMetadataValue)) {
                    return false;
                }
                if (StringUtils.equals(filterCond, TsfRouteConstant.ROUTE_DEST_OPERATOR.NOT_IN) && filterValueList.contains(consulServerMetadataValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 处理tsf的路由规则
     *
     * @return 是否命中路由规则
     */
    public static boolean handleRequestTsfRouteRule(String namespaceId) {
        if (namespaceId == null) {
            return Boolean.TRUE;
        }
        // 重置过滤context
        TsfRouteFilterContextHolder.clearCurrentContext();

        String serviceName = TsfContextCore.getDownstreamServiceName();
        logger.debug("tsf route, handle request tsf route rule, dest service name: {}", serviceName);

        RouteRuleGroup routeRuleGroup = null;
        // Without a downstream service name nothing is looked up, and false is returned with an
        // empty context.
        if (StringUtils.isNotEmpty(serviceName)) {
            // 网关模式下，使用下游的命名空间和服务名，规则不存在时触发路由规则拉取
            if (GatewayModeHolder.isGatewayMode()) {
                namespaceId = GatewayModeHolder.getDownstreamNamespaceId();
                serviceName = GatewayModeHolder.getDownstreamServiceName();
                routeRuleGroup = TsfRouteRuleManager.getRouteRuleGroup(namespaceId, serviceName);
                if (routeRuleGroup == null) {
                    TsfRouteRuleManager.scheduleTask(namespaceId, false, true);
                }
            }
            if (routeRuleGroup == null) {
                routeRuleGroup = TsfRouteRuleManager.getRouteRuleGroup(namespaceId, serviceName);
            }
            if (routeRuleGroup != null) {
                return handleRequestTsfRouteRule(serviceName, routeRuleGroup);
            }
        } else {
            logger.warn("tsf route, handle request tsf route rule , target service name is null, route not work.");
        }
        return false;
    }


    /**
     * 处理tsf的路由规则
     *
     * @return 是否命中路由规则
     */
    private static boolean handleRequestTsfRouteRule(final String serviceName, final RouteRuleGroup routeRuleGroup) {
        logger.debug("tsf route, handle request tsf route rule, dest service name: {}, routeRule: {}", serviceName, routeRuleGroup);

        if (routeRuleGroup == null || CollectionUtils.isEmpty(routeRuleGroup.getRuleList())) {
            return false;
        }

        // Rules are tried in list order and the first hit wins; later rules are not evaluated.
        for (RouteRule routeRule : routeRuleGroup.getRuleList()) {
            if (checkRouteRuleHit(routeRule)) {
                // 添加到TsfRouteFilterContextHolder中，后面需要获取目标实例时，进行过滤处理
                TsfRouteFilterContextHolder.getCurrentContext().set(findTsfRouteMetadataFilter(routeRule));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断路由规则是否命中
     *
     * @param routeRule 路由规则
     * @return 是否命中
     */
    public static Boolean checkRouteRuleHit(RouteRule routeRule) {
        // A null rule or a rule with no tags matches every request.
        if (routeRule == null || CollectionUtils.isEmpty(routeRule.getTagList())) {
            return Boolean.TRUE;
        }

        // Every tag must match for the rule to hit.
        for (RouteTag routeTag : routeRule.getTagList()) {
            if (!checkRouteTagHit(routeTag)) {
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }


    public static Boolean checkRouteTagHit(RouteTag routeTag) {
        String requestTagValue;
        // Tags of the system-defined type are read from the request context; any other type is
        // looked up among the request's route-scene tags.
        if (StringUtils.equals(routeTag.getTagType(), TsfRouteConstant.ROUTE_TAG_TYPE.SYSTEM_DEFINED)) {
            requestTagValue = findSystemTagValue(routeTag.getTagField());
        } else {
            requestTagValue = findUserDefinedTagValue(routeTag.getTagField());
        }
        return TagConditionUtil.checkTagMatch(routeTag, requestTagValue);
    }

    /**
     * 获取系统标签的值
     */
    public static String findSystemTagValue(String routeTagField) {
        // A field not listed below returns null, and checkTagMatch decides what null means for the
        // tag.
        if (StringUtils.equals(routeTagField, "source.application.id")) {
            return TsfContext.getApplicationId();
        }
        if (StringUtils.equals(routeTagField, "source.group.id")) {
            return TsfContext.getGroupId();
        }
        if (StringUtils.equals(routeTagField, "source.connection.ip")) {
            return TsfContext.getLocalIp();
        }
        if (StringUtils.equals(routeTagField, "source.application.version")) {
            return TsfContext.getApplicationVersion();
        }
        if (StringUtils.equals(routeTagField, "source.service.name")) {
            return TsfContext.getServiceName();
        }
        if (StringUtils.equals(routeTagField, "destination.interface")) {
            return TsfContextCore.getDownstreamApi();
        }

        if (StringUtils.equals(routeTagField, "request.http.method")) {
            return TsfContextCore.getRequestHttpMethod();
        }

        // 命名空间/服务名称作为一个标签
        if (StringUtils.equals(routeTagField, "source.namespace.service.name")) {
            // For example, namespace ns-a with service order yields "ns-a/order".
            return TsfContext.getNamespaceId() + "/" + TsfContext.getServiceName();
        }

        return null;
    }


    /**
     * 获取用户自定义标签的值
     */
    public static String findUserDefinedTagValue(final String routeTagField) {
        // 获取标签
        List<Tag> requestTagList = TsfContextCore.getCurrentTags(Tag.Scene.ROUTE);
        if (requestTagList != null && !CollectionUtils.isEmpty(requestTagList)) {
            for (Tag tag : requestTagList) {
                // If several tags share the key, the first one found supplies the value.
                if (StringUtils.equals(routeTagField, tag.getKey())) {
                    return tag.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 根据路由规则随机当前请求需要路由到的destination
     *
     * @param routeDestList 路由目的地列表
     * @return 需要路由明确的destination
     */
    public static RouteDest findRouteDest(final List<RouteDest> routeDestList) {
        // Weights are added up in HashMap iteration order, not list order, and the random value
        // falls in 0 to 99. Example: A=30, B=70 with A visited first and random 45: A makes 30, 45
        // is not below it, B makes 100, so B is returned. If every cumulative total stays at or
        // below the random value, null is returned.
        if (!CollectionUtils.isEmpty(routeDestList)) {
            int sum = 0;
            Map<RouteDest, Integer> weightMap = new HashMap<RouteDest, Integer>();
            for (RouteDest routeDest : routeDestList) {
                weightMap.put(routeDest, routeDest.getDestWeight());
                sum += routeDest.getDestWeight();
            }

            // A value stored for the thread is reused, so repeated picks within one request land
            // on the same destination.
            int random = RequestRouteDestRandomValueUtil.getRouterRandomNum();
            int current = 0;
            for (Map.Entry<RouteDest, Integer> entry : weightMap.entrySet()) {
                current += entry.getValue();
                if (random < current) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * 获取在其他dest中，和做配置项目相同的item value列表
     */
    public static List<String> findDestOtherValueList(final String destItemField, final List<RouteDest> routeDestList) {
        // Collects the value that each destination in the rule gives for the field, including the
        // destination being processed. Example: destinations zone=A, zone=B, zone=ELSE give [A, B,
        // ELSE].
        List<String> destOtherValueList = new ArrayList<String>();
        if (!CollectionUtils.isEmpty(routeDestList)) {
            for (RouteDest routeDest : routeDestList) {
                if (!CollectionUtils.isEmpty(routeDest.getDestItemList())) {
                    for (RouteDestItem routeDestItem : routeDest.getDestItemList()) {
                        if (StringUtils.equals(routeDestItem.getDestItemField(), destItemField)) {
                            destOtherValueList.add(routeDestItem.getDestItemValue());
                        }
                    }
                }
            }
        }
        return destOtherValueList;
    }


    /**
     * 根据命中的路由规则，转换成TsfRouteMetadataFilter列表
     *
     * @param routeRule 命中的路由规则
     * @return 元数据过滤条件列表
     */
    public static List<TsfRouteMetadataFilter> findTsfRouteMetadataFilter(RouteRule routeRule) {
        List<TsfRouteMetadataFilter> tsfRouteMetadataFilterList = new ArrayList<TsfRouteMetadataFilter>();
        // When no destination is chosen the list stays empty, so later filtering accepts every
        // instance.
        RouteDest routeDest = findRouteDest(routeRule.getDestList());
        if (routeDest != null && !CollectionUtils.isEmpty(routeDest.getDestItemList())) {
            for (RouteDestItem routeDestItem : routeDest.getDestItemList()) {
                // ALL adds no filter, so that field is not restricted.
                if (StringUtils.equals(routeDestItem.getDestItemValue(), TsfRouteConstant.ROUTE_DEST_SYSTEM_VALUE.ALL)) {
                    continue;
                }
                // ELSE becomes NOT_IN over the values all destinations give for the field, keeping
                // instances that no other destination names.
                if (StringUtils.equals(routeDestItem.getDestItemValue(), TsfRouteConstant.ROUTE_DEST_SYSTEM_VALUE.ELSE)) {
                    TsfRouteMetadataFilter tsfRouteMetadataFilter = new TsfRouteMetadataFilter();
                    tsfRouteMetadataFilter.setMetadataField(routeDestItem.getDestItemField());
                    tsfRouteMetadataFilter.setMetadataCond(TsfRouteConstant.ROUTE_DEST_OPERATOR.NOT_IN);
                    tsfRouteMetadataFilter.setMetadataValue(findDestOtherValueList(routeDestItem.getDestItemField(), routeRule.getDestList()));
                    tsfRouteMetadataFilterList.add(tsfRouteMetadataFilter);
                } else {
                    // Any other value becomes an EQUAL filter on that one value.
                    TsfRouteMetadataFilter tsfRouteMetadataFilter = new TsfRouteMetadataFilter();
                    tsfRouteMetadataFilter.setMetadataField(routeDestItem.getDestItemField());
                    tsfRouteMetadataFilter.setMetadataCond(TsfRouteConstant.ROUTE_DEST_OPERATOR.EQUAL);
                    tsfRouteMetadataFilter.setMetadataValue(Collections.singletonList(routeDestItem.getDestItemValue()));
                    tsfRouteMetadataFilterList.add(tsfRouteMetadataFilter);
                }
            }
        }
        return tsfRouteMetadataFilterList;
    }
}
