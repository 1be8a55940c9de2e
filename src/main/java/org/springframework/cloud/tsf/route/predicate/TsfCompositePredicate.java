/*
 * Filters Ribbon servers in stages. apply checks the AND of the primary predicates, and
 * getEligibleServers tries the fallbacks only when that yields no server. Instances are meant to
 * come from Builder, which sets delegate and collects fallbacks in the order they are added.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.google.common.base.Predicates;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.PredicateKey;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * 组合断言：实例须满足全部主断言；结果为空时，按添加顺序依次用回退断言在全部实例上重新过滤
 */
public class TsfCompositePredicate extends AbstractServerPredicate {

    /**
     * Null until Builder sets it, so apply needs an instance made through withPredicates.
     */
    private AbstractServerPredicate delegate;

    private final List<AbstractServerPredicate> fallbacks = new ArrayList<>();

    public static Builder withPredicates(AbstractServerPredicate... primaryPredicates) {
        return new Builder(primaryPredicates);
    }

    @Override
    public boolean apply(@Nullable final PredicateKey input) {
        return delegate.apply(input);
    }

    /**
     * super.getEligibleServers keeps the servers that pass apply. Each fallback filters the full
     * original list, not the previous result, and the first non-empty result wins. For example, if
     * the primaries give [] and fallback A gives [s2], fallback B is never asked. If every stage
     * is empty, the result is [].
     */
    @Override
    public List<Server> getEligibleServers(List<Server> servers, Object loadBalancerKey) {
        List<Server> result = super.getEligibleServers(servers, loadBalancerKey);
        Iterator<AbstractServerPredicate> fallbackIterator = fallbacks.iterator();
        while (result.isEmpty() && fallbackIterator.hasNext()) {
            result = fallbackIterator.next().getEligibleServers(servers, loadBalancerKey);
        }
        return result;
    }

    public static class Builder {

        private final TsfCompositePredicate toBuild = new TsfCompositePredicate();

        Builder(AbstractServerPredicate... primaryPredicates) {
            // Guava's Predicates.and with no predicates accepts every key, so withPredicates()
            // alone passes every server.
            toBuild.delegate = AbstractServerPredicate.ofKeyPredicate(Predicates.and(primaryPredicates));
        }

        public Builder addFallbackPredicate(AbstractServerPredicate fallback) {
            toBuild.fallbacks.add(fallback);
            return this;
        }

        /**
         * Returns the same object every time, so fallbacks added after build still change the
         * built predicate.
         */
        public TsfCompositePredicate build() {
            return toBuild;
        }
    }
}
