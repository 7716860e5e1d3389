package it.ralnelio.cm.platform;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.github.sarxos.webcam.Webcam;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Application-wide state shared by the desktop programs and the server: the Spring context (once
 * started), the remote URL, the metrics, the licence end date and the webcams.
 */
public final class AppContext
{
    private static final Logger         logger             = LoggerFactory.getLogger("CLUBMANAGER");

    /** How long the webcam discovery may take, in milliseconds. */
    private static final long           WEBCAM_TIMEOUT     = 5000;

    private static final RemoteURL      remoteURL          = new RemoteURL();
    private static final MetricRegistry metricRegistry     = new MetricRegistry();

    private static volatile ApplicationContext applicationContext;
    private static volatile LocalDate   endDate;
    private static volatile List<Webcam> webcams           = Collections.emptyList();
    private static Slf4jReporter        reporter;

    private AppContext()
    {
    }

    public static void setApplicationContext(final ApplicationContext context)
    {
        applicationContext = context;
    }

    /**
     * @return the named bean, or null while there is no Spring context or no such bean
     */
    public static Object getBean(final String name)
    {
        final ApplicationContext context = applicationContext;
        if (context == null || !context.containsBean(name))
        {
            return null;
        }
        try
        {
            return context.getBean(name);
        }
        catch (final BeansException ex)
        {
            logger.warn("Bean {} not available: {}", name, ex.getMessage());
            return null;
        }
    }

    public static RemoteURL getRemoteURL()
    {
        return remoteURL;
    }

    /**
     * @return the Implementation-Version of the program's jar manifest, "0.0.0" when run from
     *         classes
     */
    public static String getVersion()
    {
        final String version = AppContext.class.getPackage().getImplementationVersion();
        return version != null ? version : "0.0.0";
    }

    public static MetricRegistry getMetricRegistry()
    {
        return metricRegistry;
    }

    /**
     * Reports the usage metrics to the program's log once an hour.
     */
    public static synchronized void startMetricReporting()
    {
        if (reporter == null)
        {
            reporter = Slf4jReporter.forRegistry(metricRegistry).outputTo(logger).build();
            reporter.start(1, TimeUnit.HOURS);
        }
    }

    /**
     * @return the end of the licence or of the demo period, null while unknown
     */
    public static LocalDate getEndDate()
    {
        return endDate;
    }

    public static void setEndDate(final LocalDate date)
    {
        endDate = date;
    }

    /**
     * Looks for the attached webcams. Any failure (no driver, no device) leaves the list empty.
     */
    public static void loadWebcams()
    {
        try
        {
            webcams = Webcam.getWebcams(WEBCAM_TIMEOUT);
        }
        catch (final Throwable ex)
        {
            logger.warn("No webcams: {}", ex.toString());
            webcams = Collections.emptyList();
        }
    }

    public static List<Webcam> getWebcams()
    {
        return webcams;
    }
}
