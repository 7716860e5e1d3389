/*
 * Turns on Spring's annotation-driven caching and backs it with one Caffeine cache registered
 * under the DAY_TIMERS_CACHE name, which cached methods refer to through that constant.
 */
package it.ralnelio.cm.config;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig extends CachingConfigurerSupport {

	public static final String DAY_TIMERS_CACHE = "dayTimersCache";

	@Bean
	public CacheManager cacheManager() {
		SimpleCacheManager cacheManager = new SimpleCacheManager();
		// Entries expire 60 seconds after being written, whether or not they are read in between,
		// and no size limit is set.
		CaffeineCache dayTimersCache = new CaffeineCache(DAY_TIMERS_CACHE,
				Caffeine.newBuilder().expireAfterWrite(60, TimeUnit.SECONDS)
						.build());
		cacheManager.setCaches(Lists.<Cache> newArrayList(dayTimersCache));
		return cacheManager;
	}
}
