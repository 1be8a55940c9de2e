package org.springframework.cloud.tsf.route.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.cloud.tsf.route.config.TsfRouteAutoConfiguration;
import org.springframework.tsf.core.config.TsfScheduleConfiguration;

/**
 * TSF路由能力的开启注解，加载本包下和TSF调度相关的配置
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@ImportAutoConfiguration({TsfRouteAutoConfiguration.class, TsfScheduleConfiguration.class})
public @interface EnableTsfRoute {

}
