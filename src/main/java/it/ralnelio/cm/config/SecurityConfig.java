/*
 * Builds the authentication chain that method security relies on: a bcrypt password encoder, a DAO
 * provider that loads users through CustomUserDetailsService and checks passwords with that
 * encoder, and a ProviderManager that puts the DAO provider and CustomAuthenticationProvider
 * together.
 */
package it.ralnelio.cm.config;

import it.ralnelio.cm.component.CustomAuthenticationProvider;
import it.ralnelio.cm.component.CustomUserDetailsService;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Enables @PreAuthorize on the REST resources. Logins (username and password) are checked against
 * the bcrypt hashes of table "user"; bearer tokens by CustomAuthenticationProvider.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

	@Bean
	public PasswordEncoder passwordEncoder() {
		// A bcrypt hash stores its own cost and salt, so matching works for stored hashes made
		// with any cost.
		return new BCryptPasswordEncoder();
	}

	@Bean
	public DaoAuthenticationProvider daoAuthenticationProvider(CustomUserDetailsService userDetailsService,
			PasswordEncoder passwordEncoder) {
		DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
		provider.setUserDetailsService(userDetailsService);
		provider.setPasswordEncoder(passwordEncoder);
		return provider;
	}

	/**
	 * The name is fixed: JwtAuthenticationTokenFilter looks the bean up by it.
	 */
	@Bean(name = "authenticationManager")
	public AuthenticationManager authenticationManager(DaoAuthenticationProvider daoAuthenticationProvider,
			CustomAuthenticationProvider customAuthenticationProvider) {
		// ProviderManager asks the providers in list order, skipping those that do not support the
		// token type and returning the first successful result, so the DAO provider is tried
		// before the custom one.
		return new ProviderManager(Arrays.asList(daoAuthenticationProvider, customAuthenticationProvider));
	}
}
