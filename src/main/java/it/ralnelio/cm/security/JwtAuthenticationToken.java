package it.ralnelio.cm.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A bearer token. Before authentication it carries only the raw token as credentials; once
 * authenticated it carries the user as principal and the token details as details.
 */
public class JwtAuthenticationToken extends AbstractAuthenticationToken {

  private static final long serialVersionUID = 1L;

  private final Object principal;
  private final String authenticationToken;

  public JwtAuthenticationToken(String authenticationToken) {
    super(null);
    this.principal = null;
    this.authenticationToken = authenticationToken;
    setAuthenticated(false);
  }

  public JwtAuthenticationToken(Object principal, Object details, Collection<? extends GrantedAuthority> authorities) {
    super(authorities);
    this.principal = principal;
    this.authenticationToken = null;
    setDetails(details);
    setAuthenticated(true);
  }

  @Override
  public Object getCredentials() {
    return authenticationToken;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }

}
