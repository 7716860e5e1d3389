package it.ralnelio.cm.component;

import it.ralnelio.cm.data.User;
import it.ralnelio.cm.repository.UserRepository;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Loads a user of table "user" for the password login and for the bearer token check. Each
 * authority is granted under its Authority name, which AuthenticationResource reads back with
 * Authority.valueOf.
 */
@Component
public class CustomUserDetailsService implements UserDetailsService {

	@Autowired
	private UserRepository userRepository;

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		User user = userRepository.findByUsername(username);
		if (user == null) {
			throw new UsernameNotFoundException("Unknown user " + username);
		}
		return new org.springframework.security.core.userdetails.User(user.getUsername(), user.getPassword(),
				user.isAccountEnabled(), !user.isExpired(), !user.isCredentialsExpired(), !user.isLocked(),
				user.getAuthorities().stream()
						.map(authority -> new SimpleGrantedAuthority(authority.name()))
						.collect(Collectors.toList()));
	}
}
