/*
 * Serves game data as JSON under /v2/games, delegating every lookup to the injected game service.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Game;
import it.ralnelio.cm.service.GameService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/games")
public class GameResource {
  @Autowired private GameService gameService;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Iterable<Game> getAll() {
    return gameService.getAll();
  }

  @GET @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Game get(@PathParam("id") long gameId, @QueryParam("name") String gameName) {
    // A positive id takes precedence; for zero or negative ids, the name query parameter must
    // exactly match a Game.Name constant, or valueOf throws; with no usable id or name, the
    // request fails.
    if (gameId > 0) return gameService.get(gameId);
    else if (! Strings.isNullOrEmpty(gameName)) return gameService.getByName(Game.Name.valueOf(gameName));
    throw new IllegalArgumentException();
  }
}
