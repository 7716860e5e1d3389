/*
 * Immutable details of an issued authentication token, built with Lombok's builder and exposed
 * through getters. It carries identity, authorities, issue and expiry times, and the refresh
 * counters.
 */
package it.ralnelio.cm.security;

import it.ralnelio.cm.data.Authority;

import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.joda.time.LocalDateTime;

@XmlRootElement
@Getter
@Builder
@ToString
public class AuthenticationTokenDetails {

  private final String id;
  private final String username;
  private final Set<Authority> authorities;
  private final LocalDateTime issuedDate;
  private final LocalDateTime expirationDate;
  private final int refreshCount;
  private final int refreshLimit;

  /**
   * True while refreshes remain: with refreshLimit 3, counts 0 to 2 qualify and 3 does not; a
   * limit of 0 never allows a refresh.
   */
  public boolean isEligibleForRefreshment() {
    return refreshCount < refreshLimit;
  }

}
