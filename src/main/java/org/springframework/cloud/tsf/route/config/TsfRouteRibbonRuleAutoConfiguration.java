/*
 * Supplies the Ribbon load-balancing rule that applies TSF route rules and route affinity, only
 * when TsfServerList is on the classpath. The configuration is ordered before
 * RibbonClientConfiguration, so this rule is registered before Ribbon's client configuration is
 * processed.
 */
package org.springframework.cloud.tsf.route.config;

import com.tencent.tsf.discovery.TsfServerList;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.netflix.ribbon.RibbonClientConfiguration;
import org.springframework.cloud.tsf.route.rule.TsfConsulRouteRibbonRule;
import org.springframework.cloud.tsf.route.rule.TsfRouteRuleAndAffinityRule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.Order;

/**
 * 跟Ribbon的Rule相关的配置类
 */
@Order
@Configuration
@ConditionalOnClass(value = {TsfServerList.class})
@AutoConfigureBefore(RibbonClientConfiguration.class)
public class TsfRouteRibbonRuleAutoConfiguration {

    // Prototype scope gives each lookup or injection, such as each Ribbon client, its own rule
    // instance. A bean already named metadataAwareRule prevents this one from being created.
    @Bean
    @ConditionalOnMissingBean(name = "metadataAwareRule")
    @Scope("prototype")
    public TsfConsulRouteRibbonRule metadataAwareRule() {
        return new TsfRouteRuleAndAffinityRule();
    }
}
