/*
 * Tracks per thread whether the current request hit a caller route rule, using one predicate class
 * in three modes chosen at construction. Record mode resolves the rule for the caller's namespace
 * and stores the result, clean mode resets it, and check mode passes servers only when no hit is
 * stored. Record and clean always reject the server, so they serve as side-effect steps in a
 * predicate chain. The static checkHitStatus lets other predicates, such as
 * ConsulFallbackCondPredicate, read the same flag.
 */
package org.springframework.cloud.tsf.route.predicate;

import com.tencent.tsf.discovery.ConsulServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.route.util.TsfRouteInterceptUtil;
import org.springframework.tsf.core.TsfContext;

/**
 * 命中路由规则之后，生成记录，更细粒度的操作路由过滤
 */
public class ConsulRouteRuleHitPredicate extends ConsulServerEnablePredicate {

    private final static Logger logger = LoggerFactory.getLogger(ConsulRouteRuleHitPredicate.class);
    // 记录命中状态
    public final static String OPT_TYPE_RECORD = "record";
    // 清空命中状态
    public final static String OPT_TYPE_CLEAN = "clean";
    // 检查命中状态
    public final static String OPT_TYPE_CHECK = "check";
    // 操作类型：record、clean 或 check
    private String operateType;

    /**
     * All instances and modes share this value. A null value means nothing has been recorded yet,
     * and checkHitStatus reads it as not hit.
     */
    private static ThreadLocal<Boolean> threadLocal = new ThreadLocal<>();

    public ConsulRouteRuleHitPredicate(final String operateType) {
        this.operateType = operateType;
    }

    @Override
    protected boolean apply(final ConsulServer consulServer) {
        switch (operateType) {
            case OPT_TYPE_RECORD:
                recordHitStatus();
                return false;
            case OPT_TYPE_CLEAN:
                cleanHitStatus();
                return false;
            case OPT_TYPE_CHECK:
                boolean applyResult = !checkHitStatus();
                if (logger.isDebugEnabled()) {
                    logger.debug("[tsf-route] ConsulRouteRuleHitPredicate applyResult:{}", applyResult);
                }
                return applyResult;
            default:
                // An unknown mode passed to the constructor is not rejected there; it fails here,
                // on the first call to apply.
                throw new RuntimeException("ConsulRouteRuleHitPredicate found not support operateType " + operateType);
        }
    }


    public static boolean checkHitStatus() {
        Boolean routeRuleHit = threadLocal.get();
        if (routeRuleHit == null) {
            return false;
        }

        return routeRuleHit;
    }

    private static void cleanHitStatus() {
        threadLocal.set(null);
    }

    private static void recordHitStatus() {
        String namespaceId = TsfContext.getNamespaceId();
        boolean routeRuleHit = TsfRouteInterceptUtil.handleRequestTsfRouteRule(namespaceId);
        if (logger.isDebugEnabled()) {
            logger.debug("[tsf-route] ConsulRouteRuleHitPredicate recordHitStatus namespaceId:{}, routeRuleHit:{}",
                    namespaceId, routeRuleHit);
        }

        Boolean exist = threadLocal.get();
        // Once true is stored, later records keep it true until clean runs. For example, a record
        // of true followed by false stays true, while false followed by true becomes true.
        if (exist == null || !exist) {
            threadLocal.set(routeRuleHit);
        }
    }

}
