/*
 * Serves a deprecated, read-only JSON API under /v2/locations. It passes a free-text search with a
 * result cap, or a lookup by code, straight to LocationService and returns what the service gives
 * back.
 */
package it.ralnelio.cm.api.v2;

import it.ralnelio.cm.data.Location;
import it.ralnelio.cm.platform.LocationService;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Deprecated
@Component
@Path("/v2/locations")
public class LocationResource {
    @Autowired private LocationService locationService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Location> search(@QueryParam("text") final String text, @QueryParam("limit") @DefaultValue("5") final int limit) {
        // When the query omits limit it defaults to 5, and an absent text parameter reaches the
        // service as null.
        return locationService.search(text, limit);
    }

    @GET
    @Path("{code}")
    @Produces(MediaType.APPLICATION_JSON)
    public Location get(@PathParam("code") final String code) {
        return locationService.get(code);
    }
}
