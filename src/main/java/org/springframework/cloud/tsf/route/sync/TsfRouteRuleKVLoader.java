/*
 * Polls Consul KV for every route rule entry under a namespace prefix and mirrors them into
 * TsfRouteRuleManager. Each execute is one blocking query keyed by the last seen index, and run
 * wraps it for a fixed-delay scheduler. Parsing turns each KV entry's YAML into route rule groups.
 * With fetchGlobal set, the groups are split by namespace id, so this namespace and a global
 * namespace are stored or removed separately.
 */
package org.springframework.cloud.tsf.route.sync;

import com.ecwid.consul.SingleUrlParameters;
import com.ecwid.consul.UrlParameters;
import com.ecwid.consul.json.GsonFactory;
import com.ecwid.consul.transport.RawResponse;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class TsfRouteRuleKVLoader implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TsfRouteRuleKVLoader.class);
    private final String namespaceId;
    private Long routeRuleIndex = -1L;
    private final boolean fetchGlobal;
    private TsfConsulClient client;
    private Integer watchTime = 55;

    public TsfRouteRuleKVLoader(final String namespaceId, final boolean fetchGlobal, final TsfConsulClient client) {
        this.namespaceId = namespaceId;
        this.fetchGlobal = fetchGlobal;
        this.client = client;
    }

    public void execute() {
        // The trailing slash plus the recurse parameter asks Consul for every key under the
        // prefix, so the reply is an array with one entry per stored rule.
        String routeRuleKey = String.format("/v1/kv/route/%s/", namespaceId);
        logger.trace("tsf route rule, consul kv namespace, getKey: {}", routeRuleKey);
        UrlParameters nsTypeParam = fetchGlobal ? new SingleUrlParameters("nsType", "DEF_AND_GLOBAL") : null;
        UrlParameters tokenParam = new SingleUrlParameters("token", TsfRouteAutoConfiguration.getAclToken());
        UrlParameters recurseParam = new SingleUrlParameters("recurse");
        RawResponse response = client.consulRawClient().makeGetRequest(routeRuleKey, recurseParam, tokenParam, nsTypeParam, new QueryParams(watchTime, routeRuleIndex));
        logger.trace("tsf route rule, consul kv namespace, response: {}", response);

        // An unchanged index means no change. The index advances before the status is checked, so
        // a 404 or empty 200 is not processed again.
        if (response.getConsulIndex() != null && !routeRuleIndex.equals(response.getConsulIndex())) {
            routeRuleIndex = response.getConsulIndex();
            if (response.getStatusCode() == 200) {
                if (response.getContent() != null) {
                    try {
                        List<RouteRuleGroup> routeRuleGroupList = parseResponse(response);
                        if (fetchGlobal) {
                            ArrayListMultimap<String, RouteRuleGroup> multimap = generatorNamespaceMultimap(routeRuleGroupList);
                            int size = multimap.keySet().size();
                            // With two namespace keys, the one that is not this.namespaceId is
                            // recorded as global, and each key's groups replace that namespace's
                            // rules. The lambda parameter shadows the field, hence the explicit
                            // this.
                            if (size == 2) {
                                multimap.keySet().forEach(namespaceId -> {
                                    if (!namespaceId.equals(this.namespaceId)) {
                                        TsfRouteRuleManager.recordGlobalNamespaceId(namespaceId);
                                    }
                                    TsfRouteRuleManager.refreshRouteRule(namespaceId, multimap.get(namespaceId));
                                });

                            } else if (size == 1) {
                                // 如果当前命名空间或global命名空间无路由规则，则删除对应规则
                                String tempNamespaceId = multimap.keySet().toArray(new String[]{})[0];
                                // Example: own namespace ns-a with groups only for ns-g records
                                // ns-g as global and removes ns-a's rules. Groups only for ns-a
                                // remove the previously recorded global rules instead.
                                if (!tempNamespaceId.equals(namespaceId)) {
                                    TsfRouteRuleManager.recordGlobalNamespaceId(tempNamespaceId);
                                    TsfRouteRuleManager.removeRouteRule(namespaceId);
                                } else {
                                    TsfRouteRuleManager.removeRouteRule(TsfRouteRuleManager.getGlobalNamespaceId());
                                }
                                TsfRouteRuleManager.refreshRouteRule(tempNamespaceId, multimap.get(tempNamespaceId));
                            } else if (size == 0) {
                                // 当前命名空间和global命名空间均无路由规则，则删除对应规则
                                TsfRouteRuleManager.removeRouteRule(namespaceId);
                                TsfRouteRuleManager.removeRouteRule(TsfRouteRuleManager.getGlobalNamespaceId());
                            } else {
                                logger.error("tsf route rule namespace size error, size={}", size);
                            }
                        } else {
                            // Without global fetching, every parsed group belongs to this
                            // namespace and is stored as one list, even when that list is empty.
                            TsfRouteRuleManager.refreshRouteRule(namespaceId, routeRuleGroupList);
                        }
                    } catch (Exception ex) {
                        logger.error("tsf route rule load error, ex", ex);
                    }
                }
            } else if (response.getStatusCode() == 404) {
                // A missing prefix clears this namespace's rules.
                TsfRouteRuleManager.removeRouteRule(namespaceId);
            }

        }
    }

    /**
     * Within each namespace key, groups keep their input order.
     */
    private ArrayListMultimap<String, RouteRuleGroup> generatorNamespaceMultimap(List<RouteRuleGroup> routeRuleGroupList) {
        ArrayListMultimap<String, RouteRuleGroup> listMultimap = ArrayListMultimap.create();
        routeRuleGroupList.forEach(routeRuleGroup -> {
            listMultimap.put(routeRuleGroup.getNamespaceId(), routeRuleGroup);
        });
        return listMultimap;
    }

    /**
     * Each KV value is loaded by a SafeConstructor Yaml into plain maps and lists, rewritten as
     * JSON, then read by Jackson as a list of RouteRuleGroup with unknown fields ignored. Only the
     * first group of each entry is kept. An entry that fails to parse is logged and skipped, so
     * the other entries still load.
     */
    private List<RouteRuleGroup> parseResponse(RawResponse response) {
        List<GetValue> valueList = GsonFactory.getGson().fromJson(response.getContent(), new TypeToken<List<GetValue>>() {
        }.getType());
        Yaml yaml = new Yaml(new SafeConstructor());
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        List<RouteRuleGroup> routeRuleGroupList = Lists.newArrayList();
        valueList.forEach(value -> {
            try {
                Object valueObj = yaml.load(value.getDecodedValue());
                String routeJsonString = mapper.writeValueAsString(valueObj);
                List<RouteRuleGroup> tempList = mapper.readValue(routeJsonString, new TypeReference<List<RouteRuleGroup>>() {
                });
                if (!CollectionUtils.isEmpty(tempList)) {
                    routeRuleGroupList.add(tempList.get(0));
                }
            } catch (Exception ex) {
                logger.error("tsf route rule load error, ex", ex);
            }
        });
        return routeRuleGroupList;
    }

    @Override
    public void run() {
        // Any exception is logged, then the thread sleeps for consulErrorSleep milliseconds (60000
        // by default), which delays the next fixed-delay run.
        try {
            this.execute();
        } catch (Exception e) {
            logger.error("error in TsfRouteRuleKVLoader", e);
            try {
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }
    }
}
