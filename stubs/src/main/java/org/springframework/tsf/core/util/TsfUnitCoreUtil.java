/*
 * Stand-in for the framework's unit helper, only for building and trying the route library;
 * an application brings the real framework. Tells whether the current request crosses into another
 * namespace.
 */
package org.springframework.tsf.core.util;

public final class TsfUnitCoreUtil {

    private static final ThreadLocal<Boolean> TRANS_TO_OTHER_NAMESPACE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private TsfUnitCoreUtil() {
    }

    public static boolean isTransToOtherNamespace() {
        return TRANS_TO_OTHER_NAMESPACE.get();
    }

    public static void setTransToOtherNamespace(boolean transToOtherNamespace) {
        TRANS_TO_OTHER_NAMESPACE.set(transToOtherNamespace);
    }
}
