/*
 * Stand-in for the framework's scheduling configuration, only for building and trying the route
 * library; an application brings the real framework. Each watched namespace holds a thread while its
 * long poll waits, so the pool leaves room for several.
 */
package org.springframework.tsf.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration(proxyBeanMethods = false)
public class TsfScheduleConfiguration {

    @Bean
    public ThreadPoolTaskScheduler tsfTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(8);
        scheduler.setThreadNamePrefix("tsf-schedule-");
        return scheduler;
    }
}
