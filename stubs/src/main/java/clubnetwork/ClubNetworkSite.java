package clubnetwork;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import it.ralnelio.cmweb.api.client.RestObjectMapperResolver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the club network's web site, which the club manager uploads its data to through
 * the remote client (it.ralnelio.cmweb.api.client.RestClient). That site can't be had: this small
 * program of its own answers its REST API under http://127.0.0.1:PORT/api/ (see SiteApi), keeps
 * what it receives in memory until it stops, and gives the ids. It listens on the loopback
 * address only.
 *
 * Start: java -cp 'target/lib/*' clubnetwork.ClubNetworkSite [port, default 18189] [token minutes, default 60]
 */
public final class ClubNetworkSite {

    private final Server server;
    private final ServerConnector connector;
    private final SiteApi api;

    /** Port 0 takes a free port. */
    @SuppressWarnings("unchecked")
    public ClubNetworkSite(int port, long tokenMinutes) {
        api = new SiteApi(tokenMinutes * 60000L);
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(api);
        config.getContainerRequestFilters().add(api);
        config.getSingletons().add(new JacksonJsonProvider(new RestObjectMapperResolver().getContext(null)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
    }

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        ClubNetworkSite site = new ClubNetworkSite(args.length > 0 ? Integer.parseInt(args[0]) : 18189,
                args.length > 1 ? Long.parseLong(args[1]) : 60);
        site.start();
        System.out.println("Club network site stand-in at " + site.getUrl());
        site.server.join();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The base URL the remote client is given, e.g. http://127.0.0.1:18189/api/ */
    public String getUrl() {
        return "http://127.0.0.1:" + connector.getLocalPort() + "/api/";
    }

    public SiteApi getApi() {
        return api;
    }
}
