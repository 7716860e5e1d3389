/*
 * Holds the remote server address, whether the server is reachable, and the time of the last
 * upload, and tells Observers when these change. The address is worked out on the first get() and
 * cached. get() picks an encrypted resource entry by debug property, dongle id and club code, then
 * decrypts it with the stringEncryptor bean, and set() replaces the cached value. Reachability and
 * upload updates pass the current reachable flag to observers.
 */
package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Club;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Observable;

import org.jasypt.encryption.StringEncryptor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemoteURL extends Observable
{
    private static final Logger logger       = LoggerFactory.getLogger("CLUBMANAGER");
    private String              url = null;
    private boolean             reachable = false;
    private DateTime            lastUpload = null;

    /**
     * Package-private, so only code in this package can create an instance.
     */
    RemoteURL()
    {
    }

    public String getSchemaAndHost()
    {
        if (url != null)
        {
            URI uri = null;
            try
            {
                uri = new URI(url);
            }
            catch (final URISyntaxException ex)
            {
                logger.error(url, ex);
            }
            if (uri != null)
            {
                return uri.getScheme() + "://" + uri.getHost();
            }
        }
        return "";
    }

    public String get()
    {
        if (url == null)
        {
            // The production entry is used unless a dongle is present and the cm_debug property is
            // non-empty. A null result is not cached, so the lookup reruns on every call until it
            // yields an address.
            String encodedUrl = PlatformUtil.getString("network.prod.url");
            if (DongleHelper.getDongleHid() != null && !System.getProperty("cm_debug", "").isEmpty())
            {
                // dev URL
                if ("43543031".equals(DongleHelper.getUidAsString()))
                {
                    encodedUrl = PlatformUtil.getString("network.dev.url");
                }
                // stage URL
                else
                {
                    encodedUrl = PlatformUtil.getString("network.stage.url");
                    final ClubService clubService = (ClubService) AppContext.getBean("clubService");
                    if (clubService != null)
                    {
                        final Club club = clubService.get();
                        // On the stage path, a club whose code differs from the dongle id gets no
                        // address at all.
                        if (club != null && !club.getCode().equals(DongleHelper.getUidAsString()))
                        {
                            logger.info("Club code mismatch: skipping network uploads!");
                            encodedUrl = null;
                        }
                    }
                }
            }
            if (encodedUrl != null)
            {
                final StringEncryptor encryptor = (StringEncryptor) AppContext.getBean("stringEncryptor");
                if (encryptor != null)
                {
                    url = encryptor.decrypt(encodedUrl);
                }
            }
        }
        return url;
    }

    public void set(final String url)
    {
        this.url = url;
    }

    public boolean isReachable()
    {
        return reachable;
    }

    public void setReachable(final boolean reachable)
    {
        // Observers hear only real changes, receiving the new value.
        if (reachable != this.reachable)
        {
            logger.debug("Changing remote reachable property from {} to {}.", this.reachable, reachable);
            this.reachable = reachable;
            setChanged();
            notifyObservers(reachable);
        }
    }

    public DateTime getLastUpload()
    {
        return lastUpload;
    }

    public void setLastUpload(final DateTime lastUpload)
    {
        // The time is stored only while reachable, yet observers are notified on every call with
        // the current flag.
        if (reachable) this.lastUpload = lastUpload;
        setChanged();
        notifyObservers(reachable);
    }
}
