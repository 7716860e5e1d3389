/*
 * Spring MVC setup for the web front ends: a reloadable message bundle, a separate validator bean,
 * per-request locale switching, static files served from the web application root, and view
 * controllers that map short addresses to index.html pages.
 */
package it.ralnelio.cm.config;

import javax.validation.Validator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

@Configuration
@EnableWebMvc
public class WebConfig extends WebMvcConfigurerAdapter {

	@Bean
	public static ReloadableResourceBundleMessageSource messageSource() {
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		messageSource.setBasename("classpath:application"); //$NON-NLS-1$
		messageSource.setDefaultEncoding("ISO-8859-1"); //$NON-NLS-1$
		return messageSource;
	}

	/**
	 * Same empty destroyMethod as the validator in AppConfig, keeping Spring from calling an
	 * inferred close method on shutdown.
	 */
	@Bean(destroyMethod="")
	public Validator mvcValidator(){
		return new LocalValidatorFactoryBean();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// With default settings the interceptor changes the locale when a request carries a locale
		// parameter.
		registry.addInterceptor(new LocaleChangeInterceptor());

	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// Every path falls through to files under the web root, and a cache period of 0 sends
		// headers that prevent browser caching, so changed front-end files are picked up at once.
		registry.addResourceHandler("/**").addResourceLocations("/").setCachePeriod(0);
	}

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		// These three paths render the root index.html in place; the sub-applications below are
		// redirected instead, so the browser's address ends at their folder and their relative
		// links resolve there. Each one is listed both with and without the trailing slash.
		registry.addViewController("/").setViewName("index.html");
		registry.addViewController("/index").setViewName("index.html");
		registry.addViewController("/home").setViewName("index.html");
		registry.addViewController("/mobile").setViewName("redirect:/mobile/index.html");
		registry.addViewController("/mobile/").setViewName("redirect:/mobile/index.html");
		registry.addViewController("/standings").setViewName("redirect:/standings/index.html");
		registry.addViewController("/standings/").setViewName("redirect:/standings/index.html");
		registry.addViewController("/tvtable").setViewName("redirect:/tvtable/index.html");
		registry.addViewController("/tvtable/").setViewName("redirect:/tvtable/index.html");
		registry.addViewController("/viewer").setViewName("redirect:/viewer/index.html");
		registry.addViewController("/viewer/").setViewName("redirect:/viewer/index.html");
	}
}
