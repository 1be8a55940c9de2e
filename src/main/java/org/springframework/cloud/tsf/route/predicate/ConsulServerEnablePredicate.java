/*
 * Base class for routing predicates that only act on Consul servers. The Ribbon-facing apply
 * checks the key and hands a ConsulServer to the subclass's typed apply.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.PredicateKey;
import com.tencent.tsf.discovery.ConsulServer;

import javax.annotation.Nullable;

/**
 * 断言实现，只有是consul server类型时，才会执行
 */
public abstract class ConsulServerEnablePredicate
        extends AbstractServerPredicate {

    protected abstract boolean apply(ConsulServer input);

    @Override
    public boolean apply(@Nullable final PredicateKey input) {
        // A null key, or a server of any other type, is rejected without calling the subclass.
        return input != null && input.getServer() instanceof ConsulServer
                && apply((ConsulServer) input.getServer());
    }
}
