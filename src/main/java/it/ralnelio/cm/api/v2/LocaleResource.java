/*
 * Serves locale data over REST: the JVM default language tag, and UTF-8 text files read from the
 * classpath under /i18n, named resource_language.extension. The messages route takes its language
 * from the lang query parameter, while the tda route uses the default locale's language. A missing
 * file answers 404.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/v2/locale")
public class LocaleResource {
    private static final String I18N_DIR = "i18n";
    private static final String JSON_EXT = "json";
    private static final String MD_EXT = "md";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String langKey() {
        return Locale.getDefault().toLanguageTag();
    }

    @GET
    @Path("messages")
    @Produces(MediaType.APPLICATION_JSON)
    public String locale(@QueryParam("lang") final String langKey) throws IOException {
        // With lang "it" this reads /i18n/messages_it.json.
        return loadTextFromResource("messages", langKey, JSON_EXT);
    }

    @GET
    @Path("tda")
    @Produces(MediaType.APPLICATION_JSON)
    public String tda() throws IOException {
        return loadTextFromResource("tda", getLanguage(), MD_EXT);
    }

    private static String getLanguage() {
        // Romanian is served the English file: "ro" becomes "en", giving tda_en.md, while "it"
        // gives tda_it.md.
        if ("ro".equals(Locale.getDefault().getLanguage())) {
            return Locale.UK.getLanguage();
        }
        return Locale.getDefault().getLanguage();
    }

    private static String loadTextFromResource(final String resourceName, final String languageTag, final String resourceFileExt) throws IOException {
        InputStream is = LocaleResource.class.getResourceAsStream("/" + I18N_DIR + "/" + resourceName + "_" + languageTag + "." + resourceFileExt);
        if (is == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        InputStreamReader reader = new InputStreamReader(is, Charsets.UTF_8);
        // Closing the reader in finally also closes the resource stream, whether or not reading
        // fails.
        try {
            return CharStreams.toString(reader);
        } finally {
            reader.close();
        }
    }
}
