/*
 * Jersey request filter that authenticates bearer tokens through the Spring
 * "authenticationManager" bean and installs the result in the thread's SecurityContextHolder. It
 * first clears any context on the thread. It then lets the request through untouched when the bean
 * lookup yields null, when there is no "Bearer " header, or when the path is outside the protected
 * set. On a failed authentication it clears the context again and rethrows the exception.
 */
package it.ralnelio.cm.api.config;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.security.JwtAuthenticationToken;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class JwtAuthenticationTokenFilter implements ContainerRequestFilter {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	private static final String REQUIRED_AUTH_PREFIX = "v3";
	private static final Pattern UPDATE_BLACKLIST_PATTERN = Pattern.compile("^v2/days.*");
	
	public ContainerRequest filter(ContainerRequest request) {
		// Worker threads are reused: drop whatever an earlier request left on this one.
		SecurityContextHolder.clearContext();
		// The manager is fetched on every request, not cached in a field.
		AuthenticationManager authenticationManager = (AuthenticationManager) AppContext.getBean("authenticationManager");
		// With no manager available the request continues with an empty context, so nothing is
		// authenticated.
		if (authenticationManager == null) {
			return request; 
		}
		
		String authorizationHeader = request.getHeaderValue("Authorization");
		// A missing header or another scheme such as "Basic" is not rejected here; the request
		// just proceeds without authentication.
		if (authorizationHeader == null || !authorizationHeader.startsWith("Bearer ")) {
			// no token
			return request;
		}
		
		// continue only if auth required or if is an update request
		if (request.getPath().startsWith(REQUIRED_AUTH_PREFIX) ||
				(!("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()) || "OPTIONS".equals(request.getMethod())) &&
				UPDATE_BLACKLIST_PATTERN.matcher(request.getPath()).matches())) {
			// Reached for any method on paths starting with "v3", and for methods other than GET,
			// HEAD and OPTIONS on paths matching "^v2/days.*". For example, PUT "v2/days/4" is
			// authenticated, GET "v2/days/4" is not, and "v1/x" never is.
			logger.trace("Authorizing {} {}", request.getMethod(), request.getPath());
			
			try {
				// Strips the seven-character "Bearer " prefix, so "Bearer abc.def" yields
				// "abc.def".
				String authenticationToken = authorizationHeader.substring("Bearer ".length());
				Authentication authenticationRequest = new JwtAuthenticationToken(authenticationToken);
				Authentication authenticationResult = authenticationManager.authenticate(authenticationRequest);
				// A new context is built and set rather than mutating the current one, the pattern
				// Spring Security uses to avoid sharing a context object across threads.
				SecurityContext context = SecurityContextHolder.createEmptyContext();
				context.setAuthentication(authenticationResult);
				SecurityContextHolder.setContext(context);
			} catch (AuthenticationException e) {
				logger.warn("Authentication error {}", e.getMessage());
				// Leaves no partial authentication on the thread before the exception propagates.
				SecurityContextHolder.clearContext();
				throw e;
			}
		}
		
		return request;
	}
}
