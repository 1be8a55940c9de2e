/*
 * Copies the TSF namespace, region, zone and Consul ACL token from Spring properties into static
 * fields, and registers two Consul-backed managers for route rules and route affinity. Spring
 * fills the fields through the instance setters when it creates this configuration bean. Until
 * then the static getters return null. The two managers share the scheduler bean named
 * tsfTaskScheduler and the TsfConsulClient.
 */
package org.springframework.cloud.tsf.route.config;

import com.tencent.tsf.consul.TsfConsulClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.tsf.route.sync.TsfRouteAffinityManager;
import org.springframework.cloud.tsf.route.sync.TsfRouteRuleManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

/**
 * TSF路由能力的加载配置类
 */
@Configuration
@RefreshScope
@ImportAutoConfiguration({TsfRouteFilterAutoConfiguration.class, TsfRouteRibbonRuleAutoConfiguration.class})
public class TsfRouteAutoConfiguration {

	// These fields are static so that code without a reference to this bean can read them. Only
	// the setters below write them, and Spring calls those setters while it builds this
	// configuration instance.
	private static String namespaceId;
	private static String tsfRegion;
	private static String tsfZone;
	private static String aclToken;

	/**
	 * 获取当前微服务所在命名空间
	 *
	 * @param namespaceId 所在的TSF命名空间id
	 */
	@Value("${tsf_namespace_id:}")
	public void setNamespaceId(String namespaceId) {
		// The placeholder has nothing after its colon, so a missing tsf_namespace_id stores an
		// empty string rather than null.
		TsfRouteAutoConfiguration.namespaceId = namespaceId;
	}

	public static String getNamespaceId() {
		return TsfRouteAutoConfiguration.namespaceId;
	}

	/**
	 * 获取consul acl的token
	 */
	@Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
	public void setAclToken(String aclToken) {
		// The nested placeholders are tried in order: tsf_token, consul.token, CONSUL_TOKEN,
		// spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN. If none of them is set, an
		// empty string is stored.
		TsfRouteAutoConfiguration.aclToken = aclToken;
	}

	public static String getAclToken() {
		return TsfRouteAutoConfiguration.aclToken;
	}

	public static String getTsfRegion() {
		return tsfRegion;
	}

	/**
	 * 获取用户指定的region
	 *
	 * @param tsfRegion 所在可用区
	 */
	@Value("${tsf_region:}")
	public void setTsfRegion(String tsfRegion) {
		TsfRouteAutoConfiguration.tsfRegion = tsfRegion;
	}

	public static String getTsfZone() {
		return tsfZone;
	}

	/**
	 * 获取用户指定的zone
	 *
	 * @param tsfZone 所在可用域
	 */
	@Value("${tsf_zone:}")
	public void setTsfZone(String tsfZone) {
		TsfRouteAutoConfiguration.tsfZone = tsfZone;
	}

	// Because matchIfMissing is true, the manager is built when the watch property is absent. Only
	// an explicit false removes it, together with the affinity manager below, which uses the same
	// conditions.
	@Bean
	@ConditionalOnConsulEnabled
	@ConditionalOnProperty(value = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
	public TsfRouteRuleManager tsfRouteRuleManager(
			@Qualifier("tsfTaskScheduler") TaskScheduler taskScheduler, TsfConsulClient client) {
		return new TsfRouteRuleManager(taskScheduler, client);
	}

	@Bean
	@ConditionalOnConsulEnabled
	@ConditionalOnProperty(value = "spring.cloud.consul.config.watch.enabled", matchIfMissing = true)
	public TsfRouteAffinityManager tsfRouteAffinityManager(@Qualifier("tsfTaskScheduler") TaskScheduler taskScheduler,
														   TsfConsulClient client) {
		return new TsfRouteAffinityManager(taskScheduler, client);
	}
}
