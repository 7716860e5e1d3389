/*
 * When this class is registered as a Spring bean, Spring passes it the application context, which
 * it hands to AppContext's static holder so non-Spring code can look up beans.
 */
package it.ralnelio.cm.config;

import it.ralnelio.cm.platform.AppContext;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

final class AppContextProvider implements ApplicationContextAware {

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		AppContext.setApplicationContext(applicationContext);
	}
	
}
