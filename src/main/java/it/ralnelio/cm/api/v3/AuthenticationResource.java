/*
 * Logs users in and reissues bearer tokens. login checks the posted username and password with
 * Spring's AuthenticationManager and stores the result in the SecurityContextHolder. It then maps
 * the granted authorities to Authority values and asks AuthenticationTokenService for a token.
 * refresh takes the token details held by the current authentication and asks the same service for
 * a new token. Both return the token as the body and again in the Authorization header with a
 * Bearer prefix, passing a mobile flag taken from the credentials' module.
 */
package it.ralnelio.cm.api.v3;

import it.ralnelio.cm.api.dto.UserCredentialsDTO;
import it.ralnelio.cm.data.Authority;
import it.ralnelio.cm.security.AuthenticationTokenDetails;
import it.ralnelio.cm.service.AuthenticationTokenService;

import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/v3/auth")
public class AuthenticationResource {
    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private AuthenticationTokenService authenticationTokenService;

    @POST
    @Path("login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticate(final UserCredentialsDTO credentials) {
        final Authentication authenticationRequest = new UsernamePasswordAuthenticationToken(
                credentials.getUsername(), credentials.getPassword());
        // AuthenticationManager.authenticate throws an AuthenticationException on bad credentials,
        // so nothing below runs and no token is issued.
        final Authentication authenticationResult =
                this.authenticationManager.authenticate(authenticationRequest);
        SecurityContextHolder.getContext().setAuthentication(
                authenticationResult);

        final Authentication authentication = SecurityContextHolder
                .getContext().getAuthentication();
        final String username = authentication.getName();
        // Each authority's string form must equal an Authority constant name exactly, or
        // Authority.valueOf throws IllegalArgumentException; duplicates collapse in the set.
        final Set<Authority> authorities = authentication.getAuthorities()
                .stream()
                .map(grantedAuthority -> Authority.valueOf(grantedAuthority
                        .toString())).collect(Collectors.toSet());
        // Called on the literal so a null module gives false rather than an exception; "Mobile" or
        // "MOBILE" give true.
        final boolean isMobile = "mobile"
                .equalsIgnoreCase(credentials.getModule());
        final String token = this.authenticationTokenService.issueToken(
                username, authorities, isMobile);
        return Response.ok(token)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token).build();
    }

    @POST
    @Path("refresh")
    @Produces(MediaType.APPLICATION_JSON)
    public Response refresh(final UserCredentialsDTO credentials) {
        // Requires a current authentication whose details are AuthenticationTokenDetails, or the
        // cast fails; only the module field of the body is read.
        final AuthenticationTokenDetails tokenDetails = (AuthenticationTokenDetails) SecurityContextHolder
                .getContext().getAuthentication().getDetails();
        final boolean isMobile = "mobile"
                .equalsIgnoreCase(credentials.getModule());
        final String token = this.authenticationTokenService.refreshToken(
                tokenDetails, isMobile);
        return Response.ok(token)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token).build();
    }
}
