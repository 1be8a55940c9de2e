/*
 * Concrete rule with a no-argument constructor that builds its own predicate set.
 */
package org.springframework.cloud.tsf.route.rule;

import org.springframework.cloud.tsf.route.predicate.ConsulFallbackCondPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulMetadataAwarePredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulRouteRuleHitPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfNameSpaceAffinityPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfRegionAffinityPredicate;
import org.springframework.cloud.tsf.route.predicate.ConsulTsfZoneAffinityPredicate;

public class TsfRouteRuleAndAffinityRule extends TsfConsulRouteRibbonRule {
   /**
    * Each rule gets fresh predicate instances, not shared with other rules. The three
    * ConsulRouteRuleHitPredicate objects differ only in their operation type constant, and their
    * order must match the clean, record, check parameter order of the superclass constructor.
    */
   public TsfRouteRuleAndAffinityRule(){
      super(new ConsulTsfNameSpaceAffinityPredicate(), new ConsulMetadataAwarePredicate(), new ConsulTsfRegionAffinityPredicate(), new ConsulTsfZoneAffinityPredicate(), new ConsulRouteRuleHitPredicate(ConsulRouteRuleHitPredicate.OPT_TYPE_CLEAN), new ConsulRouteRuleHitPredicate(ConsulRouteRuleHitPredicate.OPT_TYPE_RECORD), new ConsulRouteRuleHitPredicate(ConsulRouteRuleHitPredicate.OPT_TYPE_CHECK), new ConsulFallbackCondPredicate());
   }
}
