/*
 * Turns a token-based authentication request into an authenticated token. The request's
 * credentials are read as the raw token string and parsed by the token service into details. The
 * username in those details loads the user, whose authorities go into the returned
 * JwtAuthenticationToken.
 */
package it.ralnelio.cm.component;

import it.ralnelio.cm.security.AuthenticationTokenDetails;
import it.ralnelio.cm.security.JwtAuthenticationToken;
import it.ralnelio.cm.service.AuthenticationTokenService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private AuthenticationTokenService authenticationTokenService;

	@Autowired
	private CustomUserDetailsService customUserDetailsService;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {

		// The cast assumes the credentials hold a String; any other type fails here with a
		// ClassCastException.
		String authenticationToken = (String) authentication.getCredentials();
		AuthenticationTokenDetails authenticationTokenDetails = this.authenticationTokenService.parseToken(authenticationToken);

		UserDetails userDetails = this.customUserDetailsService.loadUserByUsername(authenticationTokenDetails.getUsername());

		return new JwtAuthenticationToken(userDetails, authenticationTokenDetails, userDetails.getAuthorities());
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Spring Security's provider manager passes this provider only requests whose class is
		// JwtAuthenticationToken or a subclass of it.
		return JwtAuthenticationToken.class.isAssignableFrom(authentication);
	}

}
