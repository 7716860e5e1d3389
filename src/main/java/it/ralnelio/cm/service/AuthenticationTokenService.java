package it.ralnelio.cm.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.InvalidClaimException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import it.ralnelio.cm.data.Authority;
import it.ralnelio.cm.exception.AuthenticationTokenRefreshmentException;
import it.ralnelio.cm.exception.InvalidAuthenticationTokenException;
import it.ralnelio.cm.security.AuthenticationTokenDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Issue, parse, refresh values of json web tokens.
 *
 * <p>This service capsulates every logic about issuance, value parsing and refreshment
 * of the authentication tokens. It uses a symmetric key (HMAC signature).
 *
 * <p>The secret, issuer, audience and clock skew are set in the properties files by the values:
 * <ul>
 * 	<li>{@code authTokenService.secret}</li>
 * 	<li>{@code authTokenService.issuer}</li>
 * 	<li>{@code authTokenService.audience}</li>
 * 	<li>{@code authTokenService.clockSkewSeconds}</li>
 * </ul>
 *
 * <p>The expiration time after the issue date is set in the properties files by the values:
 * <ul>
 * 	<li>{@code authTokenService.expireSeconds.base}</li>
 * 	<li>{@code authTokenService.expireSeconds.mobile}</li>
 * </ul>
 *
 * <p>The property
 * <ul>
 * 	<li>{@code authTokenService.refreshLimit}</li>
 * </ul>
 * is the number of times a token can be refreshed.
 *
 */
@Service
public class AuthenticationTokenService {

	@Value("${authTokenService.secret}")
	private String secret;

	@Value("${authTokenService.issuer}")
	private String issuer;

	@Value("${authTokenService.audience}")
	private String audience;

	@Value("${authTokenService.clockSkewSeconds}")
	private Long clockSkew;

	@Value("${authTokenService.expireSeconds.base}")
	private Integer baseExpireSeconds;

	@Value("${authTokenService.expireSeconds.mobile}")
	private Integer mobileExpireSeconds;

	@Value("${authTokenService.refreshLimit}")
	private Integer refreshLimit;

	/**
	 * Generate an authentication token with the specified username and role.
	 *
	 * @param username username for which the token is generated
	 * @param authorities authorities assigned to the new token
	 * @param isMobile token valid in mobile application
	 * @return the new authentication token
	 */
	public String issueToken(String username, Set<Authority> authorities, boolean isMobile) {
		// A refreshed token keeps this identifier, so every token in one refresh chain shares the
		// UUID of the first issue.
		String id = generateTokenIdentifier();
		LocalDateTime issuedDate = LocalDateTime.now();
		// The lifetime counts from the issue instant and depends only on the mobile flag. For
		// example, with 3600 base seconds, a token issued at 10:00 expires at 11:00.
		LocalDateTime expirationDate = calculateExpirationDate(issuedDate, isMobile);

		AuthenticationTokenDetails authenticationTokenDetails = AuthenticationTokenDetails.builder()
				.id(id)
				.username(username)
				.authorities(authorities)
				.issuedDate(issuedDate)
				.expirationDate(expirationDate)
				.refreshCount(0)
				.refreshLimit(refreshLimit)
				.build();

		return issueToken(authenticationTokenDetails);
	}

	/**
	 * Generate a new authentication token with values extracted by the specified current token details.
	 *
	 * @param currentTokenDetails current token data
	 * @param isMobile token valid in mobile application
	 * @return the new authentication token
	 * @throws AuthenticationTokenRefreshmentException if the specified {@link AuthenticationTokenDetails} are not eligible
	 * for the refreshment
	 */
	public String refreshToken(AuthenticationTokenDetails currentTokenDetails, boolean isMobile) {
		// Tokens that are not eligible are rejected before any new date or token is built.
		if (!currentTokenDetails.isEligibleForRefreshment()) {
			throw new AuthenticationTokenRefreshmentException("This token cannot be refreshed.");
		}

		LocalDateTime issuedDate = LocalDateTime.now();
		LocalDateTime expirationDate = calculateExpirationDate(issuedDate, isMobile);

		// Identity and authorities carry over unchanged. The refresh count grows by one, and the
		// limit is re-read from the current property rather than taken from the old token.
		AuthenticationTokenDetails newTokenDetails = AuthenticationTokenDetails.builder()
				.id(currentTokenDetails.getId())
				.username(currentTokenDetails.getUsername())
				.authorities(currentTokenDetails.getAuthorities())
				.issuedDate(issuedDate)
				.expirationDate(expirationDate)
				.refreshCount(currentTokenDetails.getRefreshCount() + 1)
				.refreshLimit(refreshLimit)
				.build();

		return issueToken(newTokenDetails);
	}

	/**
	 * Pase a token and return its claims.
	 *
	 * @param token the token
	 * @return the token {@link AuthenticationTokenDetails}
	 * @throws InvalidAuthenticationTokenException if the token can't be parsed
	 */
	@SuppressWarnings({"unchecked"})
	public AuthenticationTokenDetails parseToken(String token) {
		try {
			// The signature is checked with the same secret used in signing, and the audience must
			// match. Expiry is judged with clockSkew seconds of tolerance.
			final Claims claims = Jwts.parser()
					.setSigningKey(secret)
	                .requireAudience(audience)
	                .setAllowedClockSkewSeconds(clockSkew)
					.parseClaimsJws(token)
					.getBody();

			// A token without an authorities claim yields an empty set. Every name must match an
			// Authority constant exactly, otherwise valueOf throws and the token is reported as
			// "Invalid token".
			List<String> rolesAsString = (List<String>) claims.getOrDefault("authorities", new ArrayList<String>());
			Set<Authority> authorities = rolesAsString.stream()
					.map(Authority::valueOf)
					.collect(Collectors.toSet());

			return AuthenticationTokenDetails.builder()
					.id((String) claims.get(Claims.ID))
					.username(claims.getSubject())
					.authorities(authorities)
					.issuedDate(new LocalDateTime(claims.getIssuedAt()))
					.expirationDate(new LocalDateTime(claims.getExpiration()))
					.refreshCount((Integer)claims.get("refresh_count"))
					.refreshLimit((Integer)claims.get("refresh_limit"))
					.build();

		} catch (ExpiredJwtException e) {
			// The specific catches come before the generic one, so expiry and bad claims get their
			// own messages.
			throw new InvalidAuthenticationTokenException("Expired token", e);
		} catch (InvalidClaimException e) {
			throw new InvalidAuthenticationTokenException("Invalid value for claim \"" + e.getClaimName() + "\"", e);
		} catch(Exception e) {
			throw new InvalidAuthenticationTokenException("Invalid token", e);
		}
	}

	private String issueToken(AuthenticationTokenDetails authenticationTokenDetails) {
		return Jwts.builder()
				.setId(authenticationTokenDetails.getId())
				.setIssuer(issuer)
				.setAudience(audience)
				.setSubject(authenticationTokenDetails.getUsername())
				.setIssuedAt(authenticationTokenDetails.getIssuedDate().toDate())
				.setExpiration(authenticationTokenDetails.getExpirationDate().toDate())
				.claim("authorities", authenticationTokenDetails.getAuthorities())
				.claim("refresh_count", authenticationTokenDetails.getRefreshCount())
				.claim("refresh_limit", authenticationTokenDetails.getRefreshLimit())
				.signWith(SignatureAlgorithm.HS512, secret)
				.compact();
	}

	private LocalDateTime calculateExpirationDate(LocalDateTime issuedDate, boolean isMobile) {
		return issuedDate.plusSeconds(isMobile ? mobileExpireSeconds : baseExpireSeconds);
	}

	private String generateTokenIdentifier() {
		return UUID.randomUUID().toString();
	}
}
