/*
 * Groups string codes for route rules into nested holder classes. These cover the condition type,
 * tag operators, destination operators, end-of-rule destination values and system source fields.
 * Nothing here reads or compares them. The tag and destination operator classes share the strings
 * "EQUAL" and "NOT_IN", so a stored operator value alone does not show which of the two classes it
 * came from.
 */
package org.springframework.cloud.tsf.route.constant;

/**
 * TSf route 相关系统配置
 *
 */
public class TsfRouteConstant {

    /**
     * 条件类型
     */
    public static class ROUTE_TAG_TYPE {
        /**
         * 用户自定义
         */
        public static final String USER_DEFINED = "U";
        /**
         * 系统预设类型
         */
        public static final String SYSTEM_DEFINED = "S";
    }

    /**
     * 标签条件
     */
    public static class ROUTE_TAG_OPERATOR {
        public static final String EQUAL = "EQUAL";
        public static final String NOT_EQUAL = "NOT_EQUAL";
        public static final String IN = "IN";
        public static final String NOT_IN = "NOT_IN";
        public static final String REGEX = "REGEX";
    }

    /**
     * 服务名/实例条件
     */
    public static class ROUTE_DEST_OPERATOR {
        public static final String EQUAL = "EQUAL";
        public static final String NOT_IN = "NOT_IN";
    }

    /**
     * Route规则结束默认值
     */
    public static class ROUTE_DEST_SYSTEM_VALUE {
        public static final String ELSE = "TSF_ROUTE_DEST_ELSE";
        public static final String ALL = "TSF_ROUTE_DEST_ALL";
    }

    /**
     * 路由规则系统标签，路由系统域
     */
    public static class ROUTE_SYSTEM_SOURCE_FIELD {
        public static final String TSF_PROG_VERSION = "TSF_PROG_VERSION";
        public static final String TSF_GROUP_ID = "TSF_GROUP_ID";
        public static final String TSF_LOCAL_IP = "TSF_LOCAL_IP";
        public static final String TSF_APPLICATION_ID = "TSF_APPLICATION_ID";
    }
}
