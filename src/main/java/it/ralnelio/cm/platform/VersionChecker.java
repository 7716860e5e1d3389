package it.ralnelio.cm.platform;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the published changelog (a properties file at the given URL, UTF-8, keys
 * "version.number", "version.description" and "version.downloadUrl") and, when it names a newer
 * version than the running one, opens the update dialog. When interactive, it also tells the user
 * that the version is current or that the check failed; otherwise it only logs.
 */
public final class VersionChecker implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    private static final int TIMEOUT_MS = 5000;

    private final Image   icon;
    private final String  appName;
    private final String  changelogFile;
    private final boolean interactive;

    public VersionChecker(final Image icon, final String appName, final String changelogFile, final boolean interactive)
    {
        this.icon = icon;
        this.appName = appName;
        this.changelogFile = changelogFile;
        this.interactive = interactive;
    }

    @Override
    public void run()
    {
        final Properties properties = new Properties();
        try
        {
            final URLConnection con = new URL(changelogFile).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = con.getInputStream())
            {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (final Exception ex)
        {
            logger.warn("Version check failed: {}", ex.toString());
            tell(SWT.ICON_WARNING, PlatformUtil.getString("update.checkFailed"));
            return;
        }

        final String current = AppContext.getVersion();
        final String latest = properties.getProperty("version.number");
        if (latest == null || compareVersions(latest, current) <= 0)
        {
            logger.info("No newer version than {} ({})", current, latest);
            tell(SWT.ICON_INFORMATION, PlatformUtil.getString("update.upToDate", appName, current));
            return;
        }

        logger.info("Version {} is available", latest);
        final String description = properties.getProperty("version.description", "");
        final String downloadUrl = properties.getProperty("version.downloadUrl", "");
        Display.getDefault().asyncExec(() -> {
            // The notice at start gets a hidden parent of its own, gone with it: the active shell is
            // then the splash, which would take the notice with it when it closes.
            final boolean hidden = Display.getDefault().getActiveShell() == null;
            final Shell parent = interactive ? parentShell() : new Shell(Display.getDefault());
            new UpdateDialog(parent, icon, appName, latest, description, downloadUrl).open();
            if (!interactive || hidden)
            {
                parent.getShells()[0].addDisposeListener(e -> parent.dispose());
            }
        });
    }

    /**
     * Compares dotted versions number by number ("2.10.0" is newer than "2.9.1"); a part that is
     * not a number counts as 0.
     */
    static int compareVersions(final String a, final String b)
    {
        final String[] pa = a.trim().split("[.-]");
        final String[] pb = b == null ? new String[0] : b.trim().split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            final int diff = Integer.compare(part(pa, i), part(pb, i));
            if (diff != 0)
            {
                return diff;
            }
        }
        return 0;
    }

    private static int part(final String[] parts, final int i)
    {
        try
        {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        }
        catch (final NumberFormatException ex)
        {
            return 0;
        }
    }

    private void tell(final int icon, final String message)
    {
        if (!interactive)
        {
            return;
        }
        Display.getDefault().asyncExec(() -> {
            final boolean hidden = Display.getDefault().getActiveShell() == null;
            final Shell parent = parentShell();
            final MessageBox box = new MessageBox(parent, icon | SWT.OK);
            box.setText(appName);
            box.setMessage(message);
            box.open();
            if (hidden)
            {
                parent.dispose();
            }
        });
    }

    private static Shell parentShell()
    {
        final Shell shell = Display.getDefault().getActiveShell();
        return shell != null ? shell : new Shell(Display.getDefault());
    }
}
