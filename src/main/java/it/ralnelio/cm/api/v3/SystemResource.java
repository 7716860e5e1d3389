/*
 * Serves GET /v3/info, a SystemInfoDTO describing the running app. Name and website come from the
 * message source for the request locale, the version from AppContext, and network status and table
 * limit from DongleHelper. Language, currency, balancing limit and purchasable labels come from
 * the club returned by ClubService, with defaults when there is no club or it has no language.
 */
package it.ralnelio.cm.api.v3;

import com.google.common.base.Strings;

import it.ralnelio.cm.api.dto.SystemInfoDTO;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Currency;
import it.ralnelio.cm.data.Language;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.DongleHelper;

import java.util.Locale;

import javax.annotation.Resource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/v3")
public class SystemResource {
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    @Autowired
    private ClubService clubService;

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInfo() {
        final Locale locale = LocaleContextHolder.getLocale();
        final String name = this.messageSource.getMessage("app.name", null,
                locale);
        final String website = this.messageSource.getMessage("app.website",
                null, locale);
        final String version = AppContext.getVersion();
        final Club club = this.clubService.get();
        final SystemInfoDTO entity = new SystemInfoDTO();
        entity.setName(name);
        // Joins the three parts, e.g. name N, version 2.1 and website W give "N v2.1 - W".
        entity.setDescription(String.format("%s v%s - %s", name, version,
                website));
        entity.setVersion(version);
        entity.setNetwork(DongleHelper.isInANetwork());
        entity.setTableLimit(DongleHelper.getTableLimit());
        // Club settings are used only when the club has a language; a club without one gets the
        // system language, Currency.NONE and a balancing limit of 0, the same as no club.
        if (club != null && club.getLanguage() != null) {
            entity.setLang(club.getLanguage().toString());
            entity.setCurrencySymbol(club.getCurrency().toString());
            entity.setTableBalancingLimit(club.getTableBalancingLimit());
        } else {
            entity.setLang(Language.fromSystemLanguage().toString());
            entity.setCurrencySymbol(Currency.NONE.toString());
            entity.setTableBalancingLimit(0);
        }

        // labels
        if (club != null) {
            // Labels are keyed by the PurchasableType constant name and set only for non-empty
            // text; this block checks only for a club, so a club without a language still supplies
            // labels.
            if (!Strings.isNullOrEmpty(club.getReEntryLabel())) {
                entity.setPurchasableLabel(PurchasableType.re.name(),
                        club.getReEntryLabel());
            }
            if (!Strings.isNullOrEmpty(club.getDoubleChanceLabel())) {
                entity.setPurchasableLabel(PurchasableType.dc.name(),
                        club.getDoubleChanceLabel());
            }
            if (!Strings.isNullOrEmpty(club.getRebuyLabel())) {
                entity.setPurchasableLabel(PurchasableType.rb.name(),
                        club.getRebuyLabel());
            }
            if (!Strings.isNullOrEmpty(club.getAddOnLabel())) {
                entity.setPurchasableLabel(PurchasableType.ao.name(),
                        club.getAddOnLabel());
            }
        }
        return Response.ok(entity).build();
    }
}
