/*
 * Configures Spring MVC: the message bundle, the validator, the locale switch, static file serving
 * and the URL aliases for the HTML entry pages.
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

@EnableWebMvc
@Configuration
public class WebAppConfig extends WebMvcConfigurerAdapter {

	/**
	 * Declared static, so Spring can create it without first building the configuration class
	 * instance.
	 */
	@Bean
	public static ReloadableResourceBundleMessageSource messageSource() {
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		// Loads application.properties and its locale variants from the classpath, read as
		// ISO-8859-1.
		messageSource.setBasename("classpath:application");
		messageSource.setDefaultEncoding("ISO-8859-1");
		return messageSource;
	}
	
	/**
	 * An empty destroyMethod turns off Spring's guessed close or shutdown method for this bean.
	 */
	@Bean(destroyMethod = "")
	public Validator mvcValidator() {
		return new LocalValidatorFactoryBean();
	}
	
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Lets a request switch locale through the interceptor's default "locale" parameter.
		registry.addInterceptor(new LocaleChangeInterceptor());
	}
	
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// Every path falls back to files under the web app root, and a cache period of 0 tells
		// browsers not to cache them.
		registry.addResourceHandler("/**").addResourceLocations("/").setCachePeriod(0);
	}
	
	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		// These three paths render index.html without changing the browser URL.
		registry.addViewController("/").setViewName("index.html");
		registry.addViewController("/index").setViewName("index.html");
		registry.addViewController("/home").setViewName("index.html");
		
		// The "redirect:" prefix sends the browser to the section's index.html, so "/tvtable/"
		// becomes a redirect to "/tvtable/index.html"; both the bare and slash forms are listed so
		// each path is matched.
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
