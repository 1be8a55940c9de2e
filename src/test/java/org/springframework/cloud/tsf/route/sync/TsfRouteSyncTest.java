package org.springframework.cloud.tsf.route.sync;

import static org.assertj.core.api.Assertions.assertThat;

import com.tencent.tsf.consul.TsfConsulClient;

import consul.standin.ConsulStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rule groups and affinities travel from Consul KV (the stand-in) through the loaders into the managers.
 */
public class TsfRouteSyncTest {

    /**
     * YAML template whose %s is the namespace id: one rule with one tag (request.http.method EQUAL
     * GET) and one destination of weight 100 with the item TSF_PROG_VERSION=v2, the values
     * asserted further down.
     */
    public static final String RULE = "- namespaceId: %s\n  microserviceName: provider\n  fallbackStatus: true\n  ruleList:\n"
            + "    - tagList:\n        - {tagType: S, tagField: request.http.method, tagOperator: EQUAL, tagValue: GET}\n"
            + "      destList:\n        - destWeight: 100\n          destItemList:\n"
            + "            - {destItemField: TSF_PROG_VERSION, destItemValue: v2}\n";

    static ConsulStandIn consul;

    static TsfConsulClient client;

    @BeforeAll
    static void startConsul() throws Exception {
        consul = new ConsulStandIn(0, "global").start();
        client = new TsfConsulClient("localhost", consul.getPort());
    }

    @AfterAll
    static void stopConsul() {
        consul.stop();
    }

    @Test
    void ruleAndAffinityArriveAndLeaveWithTheirKeys() {
        // The second argument is false here; the second test passes true and expects keys under
        // route/global and affinity/global to reach the managers too.
        TsfRouteRuleKVLoader rules = new TsfRouteRuleKVLoader("ns1", false, client);
        TsfRouteAffinityKVLoader affinities = new TsfRouteAffinityKVLoader("ns1", false, client);
        // Keys follow route/<namespace>/<service> and affinity/<namespace>/data, and the rule's
        // namespaceId matches the path segment.
        client.setKVValue("route/ns1/provider", String.format(RULE, "ns1"));
        client.setKVValue("affinity/ns1/data", "namespaceId: ns1\naffinity: false");
        rules.execute();
        affinities.execute();

        RouteRuleGroup group = TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider");
        assertThat(group.getFallbackStatus()).isTrue();
        RouteRule rule = group.getRuleList().get(0);
        assertThat(rule.getTagList().get(0).getTagField()).isEqualTo("request.http.method");
        assertThat(rule.getTagList().get(0).getTagValue()).isEqualTo("GET");
        assertThat(rule.getDestList().get(0).getDestWeight()).isEqualTo(100);
        assertThat(rule.getDestList().get(0).getDestItemList().get(0).getDestItemValue()).isEqualTo("v2");
        assertThat(TsfRouteAffinityManager.getAffinity("ns1").getAffinity()).isFalse();

        // A key deleted from KV must take its entry out of the manager on the next execute(), not
        // leave the last loaded value behind.
        client.deleteKVValue("route/ns1/provider");
        client.deleteKVValue("affinity/ns1/data");
        rules.execute();
        affinities.execute();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("ns1", "provider")).isNull();
        assertThat(TsfRouteAffinityManager.getAffinity("ns1")).isNull();
    }

    @Test
    void globalNamespaceIsKeptUnderItsOwnIdAndRemovedAlone() {
        TsfRouteRuleKVLoader rules = new TsfRouteRuleKVLoader("ns2", true, client);
        TsfRouteAffinityKVLoader affinities = new TsfRouteAffinityKVLoader("ns2", true, client);
        client.setKVValue("route/global/provider", String.format(RULE, "global"));
        client.setKVValue("affinity/global/data", "namespaceId: global\naffinity: false");
        rules.execute();
        affinities.execute();
        // In one execute() the ns2 keys appear and the global keys vanish, so the global entries
        // must be dropped while ns2 is loaded.
        client.setKVValue("route/ns2/provider", String.format(RULE, "ns2"));
        client.setKVValue("affinity/ns2/data", "namespaceId: ns2\naffinity: true");
        client.deleteKVValue("route/global/provider");
        client.deleteKVValue("affinity/global/data");
        rules.execute();
        affinities.execute();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("global", "provider")).isNull();
        assertThat(TsfRouteAffinityManager.getAffinity("global")).isNull();

        // The two affinities differ (ns2 true, global false), so the assertions below show each
        // value is kept under its own namespace and not overwritten by the other.
        client.setKVValue("route/global/provider", String.format(RULE, "global"));
        client.setKVValue("affinity/global/data", "namespaceId: global\naffinity: false");
        rules.execute();
        affinities.execute();

        assertThat(TsfRouteRuleManager.getRouteRuleGroup("ns2", "provider").getNamespaceId()).isEqualTo("ns2");
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("global", "provider").getNamespaceId()).isEqualTo("global");
        assertThat(TsfRouteAffinityManager.getAffinity("ns2").getAffinity()).isTrue();
        assertThat(TsfRouteAffinityManager.getAffinity("global").getAffinity()).isFalse();

        // Removing global alone must leave the ns2 rule group and affinity in place.
        client.deleteKVValue("route/global/provider");
        client.deleteKVValue("affinity/global/data");
        rules.execute();
        affinities.execute();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("global", "provider")).isNull();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("ns2", "provider")).isNotNull();
        assertThat(TsfRouteAffinityManager.getAffinity("global")).isNull();
        assertThat(TsfRouteAffinityManager.getAffinity("ns2").getAffinity()).isTrue();

        // The reverse order: global is loaded again, and then only ns2 is removed.
        client.setKVValue("route/global/provider", String.format(RULE, "global"));
        client.setKVValue("affinity/global/data", "namespaceId: global\naffinity: false");
        rules.execute();
        affinities.execute();
        client.deleteKVValue("route/ns2/provider");
        client.deleteKVValue("affinity/ns2/data");
        rules.execute();
        affinities.execute();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("ns2", "provider")).isNull();
        assertThat(TsfRouteAffinityManager.getAffinity("ns2")).isNull();
        // The final deletion leaves both managers empty for the other test.
        client.deleteKVValue("route/global/provider");
        client.deleteKVValue("affinity/global/data");
        rules.execute();
        affinities.execute();
        assertThat(TsfRouteRuleManager.getRouteRuleGroup("global", "provider")).isNull();
        assertThat(TsfRouteAffinityManager.getAffinity("global")).isNull();
    }
}
