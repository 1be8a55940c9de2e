/*
 * Builds a Ribbon rule whose server filtering is one tiered predicate chain, fixed when the rule
 * is constructed. Subclasses supply eight predicate instances, the constructor nests them into
 * ordered tiers, and the inherited PredicateBasedRule picks servers through getPredicate. The same
 * namespace, metadata, region and zone instances appear in several tiers, so any state they hold
 * is shared across those tiers.
 */
package org.springframework.cloud.tsf.route.rule;

import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.CompositePredicate;
import com.netflix.loadbalancer.PredicateBasedRule;

import org.springframework.cloud.tsf.route.predicate.ConsulFallbackCondPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulMetadataAwarePredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulRouteRuleHitPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfNameSpaceAffinityPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfRegionAffinityPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfZoneAffinityPredicate;
import org.springframework.cloud.tsf.route.predicate.TsfCompositePredicate;

public abstract class TsfConsulRouteRibbonRule extends PredicateBasedRule {
   /**
    * Built once in the constructor and returned by every getPredicate call; it is never rebuilt,
    * so changing the tiers means changing createCompositePredicate.
    */
   private final TsfCompositePredicate predicate;

   /**
    * The three route-rule-hit predicates share one type and are told apart only by position, so
    * callers must pass them in clean, record, check order.
    */
   public TsfConsulRouteRibbonRule(ConsulTsfNameSpaceAffinityPredicate namespaceAffinityPredicate, ConsulMetadataAwarePredicate metadataAwarePredicate, ConsulTsfRegionAffinityPredicate regionAffinityPredicate, ConsulTsfZoneAffinityPredicate zoneAffinityPredicate, final ConsulRouteRuleHitPredicate cleanRouteRuleHitPredicate, final ConsulRouteRuleHitPredicate recordRouteRuleHitPredicate, final ConsulRouteRuleHitPredicate checkRouteRuleHitPredicate, ConsulFallbackCondPredicate fallbackCondPredicate){
      this.predicate = this.createCompositePredicate(namespaceAffinityPredicate, metadataAwarePredicate, regionAffinityPredicate, zoneAffinityPredicate, cleanRouteRuleHitPredicate, recordRouteRuleHitPredicate, checkRouteRuleHitPredicate, fallbackCondPredicate);
   }

   public AbstractServerPredicate getPredicate() {
      return this.predicate;
   }

   /**
    * Each withPredicates(...).build() is a Ribbon CompositePredicate, which keeps a server only if
    * all its member predicates accept it. The clean-hit predicate alone comes first. Then come
    * namespace, metadata, region and zone, then the same without zone, then without region. Next
    * is the record predicate alone, then the check predicate with metadata and shrinking locality.
    * Then namespace and locality with the fallback condition, then locality with it, ending with
    * the fallback condition alone. Reordering the tiers changes which servers are chosen when
    * several tiers would match.
    */
   private TsfCompositePredicate createCompositePredicate(ConsulTsfNameSpaceAffinityPredicate namespaceAffinityPredicate, ConsulMetadataAwarePredicate consulMetadataAwarePredicate, ConsulTsfRegionAffinityPredicate consulTsfRegionAffinityPredicate, ConsulTsfZoneAffinityPredicate consulTsfZoneAffinityPredicate, final ConsulRouteRuleHitPredicate cleanRouteRuleHitPredicate, final ConsulRouteRuleHitPredicate recordRouteRuleHitPredicate, final ConsulRouteRuleHitPredicate checkRouteRuleHitPredicate, ConsulFallbackCondPredicate fallbackCondPredicate) {
      // 按顺序依次尝试各组过滤条件，逐级回退
      return TsfCompositePredicate.withPredicates(cleanRouteRuleHitPredicate)
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, consulMetadataAwarePredicate, consulTsfRegionAffinityPredicate, consulTsfZoneAffinityPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, consulMetadataAwarePredicate, consulTsfRegionAffinityPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, consulMetadataAwarePredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(recordRouteRuleHitPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(checkRouteRuleHitPredicate, consulMetadataAwarePredicate, consulTsfRegionAffinityPredicate, consulTsfZoneAffinityPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(checkRouteRuleHitPredicate, consulMetadataAwarePredicate, consulTsfRegionAffinityPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(checkRouteRuleHitPredicate, consulMetadataAwarePredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, consulTsfRegionAffinityPredicate, consulTsfZoneAffinityPredicate, fallbackCondPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, consulTsfRegionAffinityPredicate, fallbackCondPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(namespaceAffinityPredicate, fallbackCondPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(consulTsfRegionAffinityPredicate, consulTsfZoneAffinityPredicate, fallbackCondPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(consulTsfRegionAffinityPredicate, fallbackCondPredicate).build())
            .addFallbackPredicate(CompositePredicate.withPredicates(fallbackCondPredicate).build())
            .build();
   }
}
