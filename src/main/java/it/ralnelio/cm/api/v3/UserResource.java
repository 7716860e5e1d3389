/*
 * User endpoints under /v3/users. me reports the caller from the Spring security context and has
 * no authority annotation, while every other handler carries PreAuthorize requiring ADMIN
 * authority. ConverterService maps between User and UserDTO and UserService does lookups and
 * persistence; update, delete and setEnabled let its SystemUserException propagate.
 */
package it.ralnelio.cm.api.v3;

import it.ralnelio.cm.api.config.PageDecorator;
import it.ralnelio.cm.api.dto.UserDTO;
import it.ralnelio.cm.data.User;
import it.ralnelio.cm.exception.SystemUserException;
import it.ralnelio.cm.service.ConverterService;
import it.ralnelio.cm.service.UserService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/v3/users")
public class UserResource {
    @Autowired
    private ConverterService converterService;
    @Autowired
    private UserService userService;

    @GET
    @Path("me")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticated() {
        final Authentication authentication = SecurityContextHolder.getContext()
                .getAuthentication();
        User user = null;
        // A null authentication gives 204. An anonymous token yields a User built from its name
        // alone without a lookup; otherwise the user is loaded by name, and a name with no stored
        // user also gives 204.
        if (authentication != null) {
            if (authentication instanceof AnonymousAuthenticationToken) {
                user = new User(authentication.getName(), null);
            } else {
                user = this.userService.getByUsername(authentication.getName());
            }
        }
        if (user != null) {
            // The User entity is serialized as is here, not passed through toUserDTO as in the
            // admin handlers.
            return Response.ok(user).build();
        }
        return Response.noContent().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public PageDecorator<UserDTO> getAll(
            @QueryParam("page") @DefaultValue("0") final int page,
            @QueryParam("size") @DefaultValue("20") final int size) {
        final Page<User> result = this.userService.getAll(page, size);
        // page and size default to 0 and 20 and pass unchanged to UserService.getAll; each User is
        // mapped to a UserDTO.
        return new PageDecorator<>(
                result.map(user -> this.converterService.toUserDTO(user)));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public Response create(final UserDTO t, @Context final UriInfo uriInfo) {
        final User toSave = this.converterService.toUser(t);
        final UserDTO entity = this.converterService
                .toUserDTO(this.userService.create(toSave));
        // The Location uses the stored user's id, so it is built after create: id 12 gives a URI
        // ending in /v3/users/12.
        final UriBuilder builder = uriInfo.getAbsolutePathBuilder();
        builder.path(Long.toString(entity.getId()));
        return Response.created(builder.build()).entity(entity).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public Response update(@PathParam("id") final long userId, final UserDTO t)
            throws SystemUserException {
        // The path id is checked for existence, and the converted body is saved under it.
        // A SystemUserException from update reaches the caller.
        final User entity = this.userService.get(userId);
        if (entity != null) {
            final User toSave = this.converterService.toUser(t);
            toSave.setId(userId);
            final User saved = this.userService.update(toSave);
            return Response.status(Status.ACCEPTED)
                    .entity(this.converterService.toUserDTO(saved)).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public Response delete(@PathParam("id") final long userId)
            throws SystemUserException {
        // No lookup first: the boolean from UserService.delete says whether anything was removed,
        // and false gives 404.
        if (this.userService.delete(userId)) {
            return Response.noContent().status(Status.ACCEPTED).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public UserDTO get(@PathParam("id") final long userId) {
        // Returns the DTO rather than a Response, so JAX-RS picks the status from the returned
        // value.
        return this.converterService.toUserDTO(this.userService.get(userId));
    }

    @PUT
    @Path("{id}/enabled")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PreAuthorize("hasAuthority('ADMIN')")
    public Response setEnabled(@PathParam("id") final long userId,
            final boolean en) throws SystemUserException {
        User entity = this.userService.get(userId);
        if (entity != null) {
            entity.setAccountEnabled(en);
            // No password keeps the stored hash; passing the hash would store the hash of it.
            entity.setPassword(null);
            entity = this.userService.update(entity);
            // The body is the enabled flag read back from the saved entity, a bare JSON boolean.
            return Response.status(Status.ACCEPTED)
                    .entity(entity.isAccountEnabled()).build();
        }
        return Response.noContent().status(Status.NOT_FOUND).build();
    }
}
