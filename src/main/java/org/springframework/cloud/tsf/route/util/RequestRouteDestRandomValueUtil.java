/*
 * Keeps a per-thread random number in the range 0 to 99 for weighted destination choice. After
 * generateRouteRandomNum stores a value, every pick on that thread reuses it until
 * clearRouteRandomNum removes it.
 */
package org.springframework.cloud.tsf.route.util;

import org.apache.commons.lang.math.RandomUtils;

public class RequestRouteDestRandomValueUtil {
    private static final ThreadLocal<Integer> RANDOM_NUM_THREAD_LOCAL = new ThreadLocal<>();

    /**
     * 获取路由随机数
     *
     * @return 路由随机数
     */
    public static Integer getRouterRandomNum() {
        Integer random = RANDOM_NUM_THREAD_LOCAL.get();
        // With no stored value a fresh number is drawn but not saved, so repeated calls can return
        // different numbers.
        if (random == null) {
            random = RandomUtils.nextInt(100);
        }
        return random;
    }

    /**
     * 生成路由随机数
     *
     * @return 路由随机数
     */
    public static Integer generateRouteRandomNum() {
        int value = RandomUtils.nextInt(100);
        RANDOM_NUM_THREAD_LOCAL.set(value);
        return value;
    }

    /**
     * 清除路由随机数
     */
    public static void clearRouteRandomNum() {
        RANDOM_NUM_THREAD_LOCAL.remove();
    }
}
