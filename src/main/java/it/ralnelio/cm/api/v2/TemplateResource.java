/*
 * Serves two JSON GET endpoints under /v2/templates that look up level or reward templates by the
 * name query parameter, reject a missing or empty name, and hand the lookup to the matching
 * injected service.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.service.LevelTemplateService;
import it.ralnelio.cm.service.RewardTemplateService;
import it.ralnelio.cm.to.LevelTO;
import it.ralnelio.cm.to.RewardTO;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/templates")
public class TemplateResource {

  @Autowired
  private LevelTemplateService levelTemplateService;

  @Autowired
  private RewardTemplateService rewardTemplateService;

  @GET
  @Path("levels")
  @Produces(MediaType.APPLICATION_JSON)
  public List<LevelTO> getLevelsByName(@QueryParam(value = "name") String templateName) {
    // checkArgument throws IllegalArgumentException when the name parameter is absent (null) or
    // empty, so the service never receives either.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(templateName));
    return levelTemplateService.getLevelsByName(templateName);
  }

  @GET
  @Path("rewards")
  @Produces(MediaType.APPLICATION_JSON)
  public List<RewardTO> getRewardsByName(@QueryParam(value = "name") String templateName) {
    // The reward service gets the same guard against a null or empty name.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(templateName));
    return rewardTemplateService.getRewardsByName(templateName);
  }

}
