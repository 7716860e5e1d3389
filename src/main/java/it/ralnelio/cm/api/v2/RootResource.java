/*
 * Answers client queries under /v2 for application identity and limits, the club language, and a
 * system check. Values come from the Spring message source in the current locale, AppContext,
 * DongleHelper and the stored club. When no club is stored, or it has no language, system defaults
 * fill in the language, currency and balancing limit.
 */
package it.ralnelio.cm.api.v2;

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
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@Path("/v2")
public class RootResource {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	@Resource(name="messageSource")
	private MessageSource messageSource;
	
	@Autowired
	private ClubService clubService;
	
	@GET
	@Path("info")
	@Produces(MediaType.APPLICATION_JSON)
	public SystemInfoDTO getInfo()
	{
		Locale locale = LocaleContextHolder.getLocale();
		String name = messageSource.getMessage("app.name", null, locale);
		String website = messageSource.getMessage("app.website", null, locale);
		String version = AppContext.getVersion();
		Club club = clubService.get();
		
		SystemInfoDTO entity = new SystemInfoDTO();
		entity.setName(name);
		// Example: name "Club", version "2.1" and website "site" give "Club v2.1 - site".
		entity.setDescription(String.format("%s v%s - %s", name, version, website));
		entity.setVersion(version);
		entity.setNetwork(DongleHelper.isInANetwork());
		entity.setTableLimit(DongleHelper.getTableLimit());
		// Language, currency and balancing limit are taken from the club only when the club has a
		// language set. Otherwise all three fall back together: the system language,
		// Currency.NONE, and a limit of 0.
		if (club != null && club.getLanguage() != null)
		{
			entity.setLang(club.getLanguage().toString());
			entity.setCurrencySymbol(club.getCurrency().toString());
			entity.setTableBalancingLimit(club.getTableBalancingLimit());
		}
		else
		{
			entity.setLang(Language.fromSystemLanguage().toString());
			entity.setCurrencySymbol(Currency.NONE.toString());
			entity.setTableBalancingLimit(0);
		}
		// A label is set only for a non-empty club value, keyed by the PurchasableType constant
		// names re, dc, rb and ao. Labels without a club value are never set on the DTO.
		if (club != null)
		{
			if (!Strings.isNullOrEmpty(club.getReEntryLabel())) entity.setPurchasableLabel(PurchasableType.re.name(), club.getReEntryLabel());
			if (!Strings.isNullOrEmpty(club.getDoubleChanceLabel())) entity.setPurchasableLabel(PurchasableType.dc.name(), club.getDoubleChanceLabel());
			if (!Strings.isNullOrEmpty(club.getRebuyLabel())) entity.setPurchasableLabel(PurchasableType.rb.name(), club.getRebuyLabel());
			if (!Strings.isNullOrEmpty(club.getAddOnLabel())) entity.setPurchasableLabel(PurchasableType.ao.name(), club.getAddOnLabel());
		}
		return entity;
	}
	
	@GET
	@Path("lang")
	@Produces(MediaType.APPLICATION_JSON)
	public String getLanguage()
	{
		Club club = clubService.get();
		// Uses the same fallback rule as getInfo, so both endpoints report the same language.
		if (club != null && club.getLanguage() != null)
		{
			return club.getLanguage().toString();
		}
		else
		{
			return Language.fromSystemLanguage().toString();
		}
	}
	
	@GET
	@Path("check_system")
	@Produces(MediaType.APPLICATION_JSON)
	public String checkSystem(@QueryParam("player") @DefaultValue("") String playerId, 
								@QueryParam("tournament") @DefaultValue("") String tournamentId)
	{
		// Absent parameters arrive as empty strings, not null. The service's string result is
		// returned as the response body.
		return clubService.checkSystem(playerId, tournamentId);
	}
}
