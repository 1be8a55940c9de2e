/*
 * Keeps a static registry of route affinity per namespace and schedules one Consul poller per
 * namespace. Creating an instance stores the scheduler and client statically and starts the poller
 * for the configured namespace with global fetching on. Loaders write through refreshAffinity and
 * removeAffinity; readers use getAffinity.
 */
package org.springframework.cloud.tsf.route.sync;

import com.google.common.collect.Maps;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.scheduling.TaskScheduler;

public class TsfRouteAffinityManager {
    /**
     * One scheduled poller per namespace id; entries are never removed.
     */
    private static final Map<String, ScheduledFuture> namespaceScheduleMap = Maps.newConcurrentMap();
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteAffinityManager.class);
    private static TaskScheduler taskScheduler;
    private static String globalNamespaceId;
    private static TsfConsulClient client;
    private static Map<String, RouteAffinity> namespaceAffinityMap = Maps.newConcurrentMap();

    /**
     * Must run before any other scheduleTask call, because scheduleTask reads the static scheduler
     * and client set here.
     */
    public TsfRouteAffinityManager(TaskScheduler taskScheduler, final TsfConsulClient client) {
        TsfRouteAffinityManager.taskScheduler = taskScheduler;
        TsfRouteAffinityManager.client = client;
        scheduleTask(TsfRouteAutoConfiguration.getNamespaceId(), true, false);
    }

    public static ScheduledFuture scheduleTask(String namespaceId, final boolean fetchGlobal, boolean blockGet) {
        AtomicBoolean isNewAdd = new AtomicBoolean(false);
        // computeIfAbsent makes repeated calls for the same namespace return the existing future
        // without scheduling again, and the flag records whether this call created it. The task
        // reruns 1000 ms after each run ends.
        ScheduledFuture scheduledFuture = namespaceScheduleMap.computeIfAbsent(namespaceId, (key) -> {
            isNewAdd.set(true);
            logger.info("add tsf route affinity schedule, namespaceId={}", namespaceId);
            return taskScheduler.scheduleWithFixedDelay(new TsfRouteAffinityKVLoader(namespaceId, fetchGlobal, client), 1000);
        });

        // Only the call that created the schedule blocks. It uses a separate loader with global
        // fetching off and index -1, so this namespace's data is loaded before returning.
        if (isNewAdd.get() && blockGet) {
            // 首次执行直接阻塞获取数据
            new TsfRouteAffinityKVLoader(namespaceId, false, client).execute();
        }

        return scheduledFuture;
    }

    public static void refreshAffinity(String namespaceId, RouteAffinity affinity) {
        // A null affinity is treated as removal, because the concurrent map rejects null values.
        if (affinity == null) {
            removeAffinity(namespaceId);
        } else {
            namespaceAffinityMap.put(namespaceId, affinity);
        }
    }

    public static void removeAffinity(String namespaceId) {
        if (StringUtils.isNotEmpty(namespaceId)) {
            namespaceAffinityMap.remove(namespaceId);
        }
    }

    public static RouteAffinity getAffinity(String namespaceId) {
        return namespaceAffinityMap.get(namespaceId);
    }

    public static void recordGlobalNamespaceId(String namespaceId) {
        globalNamespaceId = namespaceId;
    }

    public static String getGlobalNamespaceId() {
        return globalNamespaceId;
    }

    public static Map<String, RouteAffinity> getNamespaceAffinityMap() {
        return namespaceAffinityMap;
    }
}
