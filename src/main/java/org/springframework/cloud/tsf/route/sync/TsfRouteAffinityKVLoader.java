/*
 * Polls the Consul KV store for a namespace's route affinity and mirrors it into
 * TsfRouteAffinityManager's static map. Each execute call is one blocking query keyed by the last
 * seen index, so repeated calls from a scheduler form a long-poll watch; run wraps execute for
 * that scheduler. With fetchGlobal set, the reply may also hold a global namespace's entry, which
 * is recorded and stored or removed alongside this namespace's own entry.
 */
package org.springframework.cloud.tsf.route.sync;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class TsfRouteAffinityKVLoader implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteAffinityKVLoader.class);
    private final String namespaceId;
    /**
     * The last Consul index seen. -1 makes the first query return at once, and later values make
     * Consul hold the request until the data changes or the wait expires.
     */
    private Long routeAffinityIndex = -1L;
    private final boolean fetchGlobal;
    private TsfConsulClient client;
    /**
     * Wait for the blocking query, in seconds, passed to QueryParams.
     */
    private Integer watchTime = 55;

    public TsfRouteAffinityKVLoader(final String namespaceId, final boolean fetchGlobal, final TsfConsulClient client) {
        this.namespaceId = namespaceId;
        this.fetchGlobal = fetchGlobal;
        this.client = client;
    }

    public void execute() {
        String routeAffinityKey = String.format("/v1/kv/affinity/%s/data", namespaceId);
        logger.trace("tsf route affinity, consul kv namespace, getKey: {}", routeAffinityKey);
        UrlParameters nsTypeParam = fetchGlobal ? new SingleUrlParameters("nsType", "DEF_AND_GLOBAL") : null;
        UrlParameters tokenParam = new SingleUrlParameters("token", TsfRouteAutoConfiguration.getAclToken());
        RawResponse response = client.consulRawClient().makeGetRequest(routeAffinityKey, tokenParam, nsTypeParam, new QueryParams(watchTime, routeAffinityIndex));
        logger.trace("tsf route affinity, consul kv namespace, response: {}", response);

        // An unchanged index means the wait ran out with no change, so nothing is touched. The
        // index is stored before the status is checked, so a 404, or a 200 with null content, also
        // advances it and is not processed again.
        if (response.getConsulIndex() != null && !routeAffinityIndex.equals(response.getConsulIndex())) {
            routeAffinityIndex = response.getConsulIndex();
            if (response.getStatusCode() == 200) {
                if (response.getContent() != null) {
                    logger.info("tsf route affinity, consul kv namespace, value: {}", response.getContent());
                    try {
                        List<RouteAffinity> routeAffinityList = parseResponse(response);
                        if (fetchGlobal) {
                            int size = routeAffinityList.size();
                            // Both namespaces have an entry. The one whose id differs from
                            // namespaceId is taken as global, and both are stored.
                            if (size == 2) {
                                routeAffinityList.forEach(routeAffinity -> {
                                    if (!routeAffinity.getNamespaceId().equals(namespaceId)) {
                                        TsfRouteAffinityManager.recordGlobalNamespaceId(routeAffinity.getNamespaceId());
                                    }
                                    logger.info("tsf route affinity, namespace:{}, affinity: {}", routeAffinity.getNamespaceId(), routeAffinity.getAffinity());
                                    TsfRouteAffinityManager.refreshAffinity(routeAffinity.getNamespaceId(), routeAffinity);
                                });
                            } else if (size == 1) {
                                RouteAffinity routeAffinity = routeAffinityList.get(0);
                                // Example: namespaceId ns-a and a single entry for ns-g records
                                // ns-g as global, removes ns-a and stores ns-g. A single entry for
                                // ns-a instead drops the previously recorded global entry.
                                if (!routeAffinity.getNamespaceId().equals(namespaceId)) {
                                    TsfRouteAffinityManager.recordGlobalNamespaceId(routeAffinity.getNamespaceId());
                                    TsfRouteAffinityManager.removeAffinity(namespaceId);
                                } else {
                                    TsfRouteAffinityManager.removeAffinity(TsfRouteAffinityManager.getGlobalNamespaceId());
                                }
                                TsfRouteAffinityManager.refreshAffinity(routeAffinity.getNamespaceId(), routeAffinity);
                            } else if (size == 0) {
                                // 当前命名空间和global命名空间均无亲和性策略，则删除对应规则
                                TsfRouteAffinityManager.removeAffinity(namespaceId);
                                TsfRouteAffinityManager.removeAffinity(TsfRouteAffinityManager.getGlobalNamespaceId());
                            } else {
                                logger.error("tsf route affinity size error, size={}", size);
                            }
                        } else {
                            // 解析到的值为单条数据
                            RouteAffinity routeAffinity = routeAffinityList.get(0);
                            // An empty list makes get(0) throw. The catch below logs it and leaves
                            // the stored affinity unchanged.
                            logger.info("tsf route affinity, namespace:{}, affinity: {}", namespaceId, routeAffinity.getAffinity());
                            TsfRouteAffinityManager.refreshAffinity(namespaceId, routeAffinity);
                        }
                    } catch (Exception ex) {
                        logger.error("tsf route affinity load error, ex", ex);
                    }

                }
            } else if (response.getStatusCode() == 404) {
                // A 404 means the key is absent, so this namespace's affinity is dropped. Other
                // statuses change nothing except the index.
                TsfRouteAffinityManager.removeAffinity(namespaceId);
            }
        }
    }

    /**
     * Consul returns a JSON array of KV entries. Gson maps it to GetValue, and each decoded value
     * is YAML loaded into one RouteAffinity, kept in response order.
     */
    private List<RouteAffinity> parseResponse(RawResponse response) {
        Representer representer = new Representer();
        representer.addClassTag(RouteAffinity.class, Tag.MAP);
        // The Yaml instance shares this representer's property utils, so YAML keys with no
        // matching RouteAffinity property are skipped instead of failing the load.
        representer.getPropertyUtils().setSkipMissingProperties(true);
        Yaml yaml = new Yaml(representer);
        List<GetValue> valueList = GsonFactory.getGson().fromJson(response.getContent(), new TypeToken<List<GetValue>>() {
        }.getType());
        List<RouteAffinity> routeAffinityList = Lists.newArrayList();
        valueList.forEach(value -> {
            RouteAffinity routeAffinity = yaml.loadAs(value.getDecodedValue(), RouteAffinity.class);
            logger.info("tsf route affinity, namespace:{}, affinity: {}", namespaceId, routeAffinity.getAffinity());
            routeAffinityList.add(routeAffinity);
        });
        return routeAffinityList;
    }

    @Override
    public void run() {
        // Any exception, such as a failed Consul request, is logged, and the thread then sleeps
        // for consulErrorSleep milliseconds (60000 by default). The scheduler's fixed delay counts
        // from the end of a run, so this sleep postpones the next poll. A non-numeric value makes
        // Long.valueOf throw, which is logged and skips the sleep.
        try {
            this.execute();
        } catch (Exception e) {
            logger.error("error in TsfRouteAffinityKVLoader", e);
            try {
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }
}
