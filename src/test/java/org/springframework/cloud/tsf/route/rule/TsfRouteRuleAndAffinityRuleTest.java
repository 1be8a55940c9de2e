/*
 * Asks the predicate of TsfRouteRuleAndAffinityRule which of a few ConsulServer instances a call
 * may reach. The call comes from namespace ns1 in zone-1 of region-1, with downstream provider and
 * method GET set in the thread's context. Rules and affinity are written straight into the
 * managers, and each test begins by removing both for ns1. Ports serve as instance ids, so each
 * assertion lists the ports of the eligible servers in input order.
 */
package org.springframework.cloud.tsf.route.rule;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.loadbalancer.Server;
import com.tencent.tsf.discovery.ConsulServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.cloud.tsf.route.sync.RouteAffinity;
import org.springframework.cloud.tsf.route.sync.RouteRuleGroup;
import org.springframework.cloud.tsf.route.sync.TsfRouteAffinityManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteRuleManager;
import org.springframework.cloud.tsf.route.util.RequestRouteDestRandomValueUtil;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.tsf.core.TsfContext;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.entity.Tag;
import org.springframework.tsf.core.gateway.GatewayModeHolder;
import org.yaml.snakeyaml.Yaml;

/**
 * Instance choice of the Ribbon rule the library registers, for a call of this thread to "provider".
 */
class TsfRouteRuleAndAffinityRuleTest {

    /**
     * Matches any call with HTTP method GET; setup puts GET in the context, so rules using this
     * tag hit in every test.
     */
    static final String GET = "{tagType: S, tagField: request.http.method, tagOperator: EQUAL, tagValue: GET}";

    final TsfRouteRuleAndAffinityRule rule = new TsfRouteRuleAndAffinityRule();

    @BeforeEach
    void callProviderFromNs1InZone1() {
        // Sets ns1 as the caller's own namespace.
        TsfContext.init(new MockEnvironment().withProperty("tsf_namespace_id", "ns1"));
        // Sets the caller's region and zone, which instance TSF_REGION and TSF_ZONE tags are
        // compared against in the affinity test.
        TsfRouteAutoConfiguration settings = new TsfRouteAutoConfiguration();
        settings.setTsfRegion("region-1");
        settings.setTsfZone("zone-1");
        TsfContextCore.putDownstreamServiceName("provider");
        TsfContextCore.putRequestHttpMethod("GET");
        // Reset here because one test turns gateway mode on, and that setting would otherwise
        // carry into later tests.
        GatewayModeHolder.setGatewayMode(false);
        // Rules and affinity left by earlier tests are removed. With no affinity stored, zone and
        // region preference still applies, as the affinity test shows.
        TsfRouteRuleManager.removeRouteRule("ns1");
        TsfRouteAffinityManager.removeAffinity("ns1");
    }

    @Test
    void userDefinedTagRuleHitsOnlyWhenTheRequestCarriesTheTag() {
        // A rule on user tag user=vip that sends 100 to v2, with fallback on.
        putRule("ns1", true, "{tagType: U, tagField: user, tagOperator: EQUAL, tagValue: vip}", dest(100, "v2"));
        ConsulServer v1 = server(1, "TSF_PROG_VERSION=v1");
        ConsulServer v2 = server(2, "TSF_PROG_VERSION=v2");
        // The request has no such tag, so the rule misses and both instances pass.
        assertThat(choose(v1, v2)).containsExactly(1, 2);
        // With the tag set for the ROUTE scene, the rule hits and only port 2 (v2) remains.
        TsfContextCore.putTag("user", "vip", Tag.Scene.ROUTE);
        assertThat(choose(v1, v2)).containsExactly(2);
    }

    @Test
    void destinationsElseAllAndWeights() {
        ConsulServer v1 = server(1, "TSF_PROG_VERSION=v1");
        ConsulServer v2 = server(2, "TSF_PROG_VERSION=v2");
        ConsulServer v3 = server(3, "TSF_PROG_VERSION=v3");
        // v1 has weight 0 and the ELSE destination has 100. ELSE takes the instances that no other
        // destination matches, so v2 and v3 pass but v1 does not.
        putRule("ns1", false, GET, dest(0, "v1"), dest(100, "TSF_ROUTE_DEST_ELSE"));
        assertThat(choose(v1, v2, v3)).containsExactly(2, 3);
        // The ALL destination takes every instance.
        putRule("ns1", false, GET, dest(100, "TSF_ROUTE_DEST_ALL"));
        assertThat(choose(v1, v2, v3)).containsExactly(1, 2, 3);

        // A 30/70 split, where one random number per call picks one destination.
        putRule("ns1", false, GET, dest(30, "v1"), dest(70, "v2"));
        Map<Integer, List<Integer>> randomByPort = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            // Generated before choose so the predicate reads this number, just as the Feign
            // handler generates one before a call.
            int random = RequestRouteDestRandomValueUtil.generateRouteRandomNum();
            List<Integer> chosen = choose(v1, v2);
            assertThat(chosen).hasSize(1);
            // Records which random numbers sent the call to each port.
            randomByPort.computeIfAbsent(chosen.get(0), port -> new ArrayList<>()).add(random);
        }
        // Cleared so the number does not reach later tests on this thread.
        RequestRouteDestRandomValueUtil.clearRouteRandomNum();
        // Both lists exist only if each instance was picked at least once in the 200 calls.
        List<Integer> toV1 = randomByPort.get(1);
        List<Integer> toV2 = randomByPort.get(2);
        // The assertion accepts either order of destinations on the random range. With v1 first, r
        // < 30 gives v1 (25 → v1, 45 → v2). With v2 first, r < 70 gives v2 (25 → v2, 85 → v1).
        assertThat(toV1.stream().allMatch(r -> r < 30) && toV2.stream().allMatch(r -> r >= 30)
                || toV2.stream().allMatch(r -> r < 70) && toV1.stream().allMatch(r -> r >= 70)).isTrue();
    }

    @Test
    void affinityPrefersTheZoneThenTheRegionWhileOn() {
        ConsulServer sameZone = server(1, "TSF_REGION=region-1", "TSF_ZONE=zone-1");
        ConsulServer sameRegion = server(2, "TSF_REGION=region-1", "TSF_ZONE=zone-2");
        ConsulServer elsewhere = server(3, "TSF_REGION=region-2", "TSF_ZONE=zone-3");
        // Affinity applies by default: the same zone first, then the same region, then any
        // instance.
        assertThat(choose(sameZone, sameRegion, elsewhere)).containsExactly(1);
        assertThat(choose(sameRegion, elsewhere)).containsExactly(2);
        assertThat(choose(elsewhere)).containsExactly(3);
        // Turning affinity off for ns1 lets all three instances pass, in input order.
        TsfRouteAffinityManager.refreshAffinity("ns1", affinity("ns1", false));
        assertThat(choose(sameZone, sameRegion, elsewhere)).containsExactly(1, 2, 3);
    }

    @Test
    void fallbackStatusDecidesWhenNoInstanceMatchesTheHitRule() {
        ConsulServer v1 = server(1, "TSF_PROG_VERSION=v1");
        ConsulServer v2 = server(2, "TSF_PROG_VERSION=v2");
        // The hit rule's only destination is v3, which no instance has, so fallback on returns all
        // instances.
        putRule("ns1", true, GET, dest(100, "v3"));
        assertThat(choose(v1, v2)).containsExactly(1, 2);
        // With fallback off, no instance is eligible.
        putRule("ns1", false, GET, dest(100, "v3"));
        assertThat(choose(v1, v2)).isEmpty();
    }

    @Test
    void otherNamespaceOnlyWhenNoneOfOwnPassesAndGatewayUsesTheDownstreamNamespace() {
        ConsulServer own = server(1, "TSF_NAMESPACE_ID=ns1");
        ConsulServer other = server(2, "TSF_NAMESPACE_ID=ns2");
        // Own namespace first: the ns2 instance passes only when no ns1 instance is offered.
        assertThat(choose(own, other)).containsExactly(1);
        assertThat(choose(other)).containsExactly(2);

        // An ns2 rule with only the GET tag and no destination, plus affinity off for ns2.
        putRule("ns2", true, GET);
        TsfRouteAffinityManager.refreshAffinity("ns2", affinity("ns2", false));
        // In gateway mode the downstream namespace ns2 is used, so the ns2 instance is chosen over
        // the ns1 one.
        GatewayModeHolder.setGatewayMode(true);
        GatewayModeHolder.setDownstreamNamespaceId("ns2");
        GatewayModeHolder.setDownstreamServiceName("provider");
        assertThat(choose(own, other)).containsExactly(2);
    }

    /**
     * Runs the rule's predicate over the servers, with a null load balancer key, and returns their
     * ports in input order.
     */
    List<Integer> choose(Server... servers) {
        return rule.getPredicate().getEligibleServers(Arrays.asList(servers)).stream()
                .map(Server::getPort).collect(Collectors.toList());
    }

    /**
     * Turns "KEY=value" tags into metadata. split("=") keeps only the text up to a second '=', so
     * "A=b=c" gives A → b.
     */
    static ConsulServer server(int port, String... tags) {
        Map<String, String> metadata = new HashMap<>();
        for (String tag : tags) {
            metadata.put(tag.split("=")[0], tag.split("=")[1]);
        }
        return new ConsulServer("localhost", port, metadata);
    }

    /**
     * Builds a one-rule group as YAML flow text; for example, putRule("ns1", true, GET) gives
     * destList: []. It loads the text with SnakeYAML, converts it to RouteRuleGroup with Jackson,
     * and hands it to TsfRouteRuleManager for that namespace.
     */
    static void putRule(String namespaceId, boolean fallback, String tag, String... dests) {
        String group = String.format("{namespaceId: %s, microserviceName: provider, fallbackStatus: %s, "
                + "ruleList: [{tagList: [%s], destList: [%s]}]}", namespaceId, fallback, tag, String.join(",", dests));
        RouteRuleGroup routeRuleGroup = new ObjectMapper().convertValue(new Yaml().load(group), RouteRuleGroup.class);
        TsfRouteRuleManager.refreshRouteRule(namespaceId, Collections.singletonList(routeRuleGroup));
    }

    /**
     * One destination of the given weight matching TSF_PROG_VERSION, such as dest(30, "v1"). The
     * version slot also takes TSF_ROUTE_DEST_ELSE and TSF_ROUTE_DEST_ALL.
     */
    static String dest(int weight, String version) {
        return String.format("{destWeight: %d, destItemList: [{destItemField: TSF_PROG_VERSION, destItemValue: %s}]}",
                weight, version);
    }

    /**
     * Builds the affinity setting of one namespace, turned on or off.
     */
    static RouteAffinity affinity(String namespaceId, boolean on) {
        RouteAffinity affinity = new RouteAffinity();
        affinity.setNamespaceId(namespaceId);
        affinity.setAffinity(on);
        return affinity;
    }
}
