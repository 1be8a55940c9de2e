/*
 * Keeps an in-memory cache of route rule groups for each namespace and microservice, filled by
 * loaders that run on a fixed delay. The constructor stores the scheduler and client in static
 * fields, then schedules polling for the local namespace. Callers can add other namespaces through
 * scheduleTask, which registers at most one task per namespace. refreshRouteRule builds each
 * rule's tag trie and replaces the whole map for a namespace, so getRouteRuleGroup reads either
 * the old map or the new one. All state is static, so scheduleTask relies on the constructor
 * having run first.
 */
package org.springframework.cloud.tsf.route.sync;

import com.google.common.collect.Maps;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.tsf.tagengine.util.TagConditionUtil;
import org.springframework.util.CollectionUtils;

public class TsfRouteRuleManager {

	/**
	 * Holds one scheduled future per namespace; computeIfAbsent on this concurrent map stops a
	 * second caller from scheduling a duplicate loader for the same namespace.
	 */
	private static final Map<String, ScheduledFuture> namespaceScheduleMap = Maps.newConcurrentMap();
	private static final Logger logger = LoggerFactory.getLogger(TsfRouteRuleManager.class);

	private static String globalNamespaceId;

	private static TaskScheduler taskScheduler;

	private static TsfConsulClient client;

	/**
	 * Maps a namespace id to a map from microservice name to rule group; each inner map is built
	 * fresh and swapped in whole.
	 */
	private static Map<String, Map<String, RouteRuleGroup>> namespaceRouteRuleMap = Maps.newConcurrentMap();

	public TsfRouteRuleManager(final TaskScheduler taskScheduler, final TsfConsulClient client) {
		TsfRouteRuleManager.taskScheduler = taskScheduler;
		TsfRouteRuleManager.client = client;
		// 启动当前命名空间路由规则的定时拉取
		scheduleTask(TsfRouteAutoConfiguration.getNamespaceId(), true, false);
	}

	/**
	 * 获取路由规则
	 */
	public static RouteRuleGroup getRouteRuleGroup(final String namespaceId, final String serviceName) {
		Map<String, RouteRuleGroup> routeRuleGroupMap = namespaceRouteRuleMap.get(namespaceId);
		if (routeRuleGroupMap != null) {
			return routeRuleGroupMap.get(serviceName);
		}
		return null;
	}

	public static void scheduleTask(String namespaceId, final boolean fetchGlobal, boolean blockGet) {
		// It is set only inside the mapping function, which runs only when the key was absent, so
		// it tells whether this call created the schedule.
		AtomicBoolean isNewAdd = new AtomicBoolean(false);
		namespaceScheduleMap.computeIfAbsent(namespaceId, k -> {
			isNewAdd.set(true);
			logger.info("add tsf route rule schedule, namespaceId={}", namespaceId);
			return taskScheduler.scheduleWithFixedDelay(new TsfRouteRuleKVLoader(namespaceId, fetchGlobal, client),
					1000L);
		});
		// The synchronous load runs only when this call registers the namespace and blockGet is
		// set, so the caller gets rules without waiting for the scheduler's first run. Later calls
		// skip it even if rules are still missing.
		if (isNewAdd.get() && blockGet) {
			new TsfRouteRuleKVLoader(namespaceId, fetchGlobal, client).execute();
		}
	}


	/**
	 * 刷新路由规则
	 */
	public static void refreshRouteRule(String namespaceId, List<RouteRuleGroup> routeRuleGroupList) {
		// The map is filled completely before it is published, so a concurrent reader never sees
		// it half built. Two groups with the same microservice name keep the later one. An empty
		// list publishes an empty map, which clears the namespace.
		Map<String, RouteRuleGroup> routeRuleGroupMap = Maps.newHashMap();
		routeRuleGroupList.forEach(routeRuleGroup -> {
			buildRouteApiTrieTree(routeRuleGroup);
			routeRuleGroupMap.put(routeRuleGroup.getMicroserviceName(), routeRuleGroup);
		});
		namespaceRouteRuleMap.put(namespaceId, routeRuleGroupMap);
	}

	public static void recordGlobalNamespaceId(String namespaceId) {
		// A null or empty id is ignored, so the value recorded earlier stays in place.
		if (StringUtils.isNotEmpty(namespaceId)) {
			globalNamespaceId = namespaceId;
		}
	}

	public static String getGlobalNamespaceId() {
		return globalNamespaceId;
	}

	public static void removeRouteRule(final String namespaceId) {
		if (StringUtils.isNotEmpty(namespaceId)) {
			namespaceRouteRuleMap.remove(namespaceId);
		}
	}

	/**
	 * Precomputes the API trie for the tags of each rule; a null group or an empty rule list does
	 * nothing.
	 */
	public static void buildRouteApiTrieTree(RouteRuleGroup routeRuleGroup) {
		if (routeRuleGroup == null) {
			return;
		}
		List<RouteRule> ruleList = routeRuleGroup.getRuleList();
		if (CollectionUtils.isEmpty(ruleList)) {
			return;
		}
		for (RouteRule routeRule : ruleList) {
			TagConditionUtil.buildApiTrieTree(routeRule.getTagList());
		}
	}


}
