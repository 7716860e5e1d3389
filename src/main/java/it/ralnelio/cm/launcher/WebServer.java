/*
 * Wraps an embedded Jetty server for the application's web side. The constructor only checks that
 * the port is free. start() then builds the thread pool, the HTTP connector and one root servlet
 * context, and launches the server. The context serves static files from the classpath webapp
 * folder and several configured directories, and runs a Spring dispatcher together with the Jersey
 * API, the Atmosphere streaming and metrics servlets. It also adds a CORS filter on the API path
 * and registers the print service as a JNDI resource. Ports, limits and timeouts come from App
 * string settings parsed as integers.
 */
package it.ralnelio.cm.launcher;

import com.codahale.metrics.servlets.AdminServlet;
import com.sun.jersey.spi.spring.container.servlet.SpringServlet;

import it.ralnelio.cm.config.CmHealthCheckContextListener;
import it.ralnelio.cm.config.CmMetricsContextListener;
import it.ralnelio.cm.platform.PlatformUtil;

import java.io.IOException;
import java.util.EnumSet;

import javax.naming.NamingException;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.cpr.AtmosphereServlet;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Container for Jetty web server.
 */
final class WebServer {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
    private Server server;
    private final int port;

    /**
     * The port is checked once here, so another process can still take it before start() binds to
     * it.
     */
    WebServer(int port) throws PortNotAvailableException {
        if (!PlatformUtil.portIsAvailable(port))
            throw new PortNotAvailableException(port);
        this.port = port;
    }

    /**
     * The server must be assigned before getConnector and getServletContextHandler run, because
     * both use the field.
     */
    void start() throws Exception {
        server = new Server(getThreadPool());
        server.addConnector(getConnector());
        server.setStopAtShutdown(true);
        server.setHandler(getServletContextHandler());
        server.start();
        logger.info("Web server started on port {}", port);
    }

    /**
     * Requires a prior successful start(), since server is set only there.
     */
    void stop() throws Exception {
        server.stop();
        logger.info("Web server stopped");
    }

    private ThreadPool getThreadPool() {
        // The maximum thread count is read from settings text; a missing or non-numeric value
        // makes parseInt throw and aborts start().
        QueuedThreadPool pool = new QueuedThreadPool(Integer.parseInt(App.getString("webServer.maxThreads")));
        pool.setName("web-server");
        return pool;
    }

    private Connector getConnector() {
        HttpConfiguration config = new HttpConfiguration();
        config.setSendServerVersion(true);
        HttpConnectionFactory http = new HttpConnectionFactory(config);
        ServerConnector httpConnector = new ServerConnector(server, http);
        httpConnector.setPort(port);
        // The idle timeout is in milliseconds and read the same way as the thread count.
        httpConnector.setIdleTimeout(Integer.parseInt(App.getString("webServer.idleTimeoutMs")));
        return httpConnector;
    }

    private ServletContextHandler getServletContextHandler() throws IOException {
        // Context handler
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS | ServletContextHandler.NO_SECURITY);
        context.setBaseResource(getResourceCollection());
        context.setContextPath("/");
        context.setErrorHandler(getErrorHandler());
        context.setMaxFormContentSize(Integer.parseInt(App.getString("webServer.maxFormContentSize")));
        context.setWelcomeFiles(new String[] { "index.html" });

        // Register spring servlet holder
        AnnotationConfigWebApplicationContext webAppContext = new AnnotationConfigWebApplicationContext();
        // Spring scans this package for annotated configuration classes; the same context backs
        // both the listener and the dispatcher servlet.
        webAppContext.setConfigLocations(new String[] { "it.ralnelio.cm.config" });
        context.addEventListener(new ContextLoaderListener(webAppContext));
        // The metrics servlets read their registries from the context attributes these set
        context.addEventListener(new CmMetricsContextListener());
        context.addEventListener(new CmHealthCheckContextListener());
        // The dispatcher gets init order 1, so it loads before the API, stream and metrics
        // servlets, which use orders 2 to 4.
        ServletHolder springServletHolder = new ServletHolder("dispatcher", new DispatcherServlet(webAppContext));
        // we want this servlet to be first
        springServletHolder.setInitOrder(1);
        context.addServlet(springServletHolder, "/*");

        context.addServlet(getJerseyServletHolder("api-servlet", 2), "/api/*");
        context.addServlet(getAtmosphereServletHolder("stream-servlet", 3), "/stream/*");
        context.addServlet(getMetricsServletHolder("metrics-servlet", 4), "/metrics/*");

        FilterMapping corsFilterMapping = new FilterMapping();
        corsFilterMapping.setFilterName("cors-filter");
        corsFilterMapping.setPathSpecs(new String[] { "/api/*" });
        // CORS headers are applied to direct and included requests under /api only, not to
        // streams, metrics or static files.
        corsFilterMapping.setDispatcherTypes(EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
        context.getServletHandler().addFilter(getCorsFilterHolder("cors-filter"), corsFilterMapping);

        // Lazy load for session management
        SessionHandler sessionHandler = context.getSessionHandler();
        // Lazy loading is set only when the context has a session handler whose manager is a
        // HashSessionManager; otherwise this step does nothing.
        if (null != sessionHandler) {
            SessionManager sessionManager = sessionHandler.getSessionManager();
            if (null != sessionManager) {
                if (sessionManager instanceof HashSessionManager) {
                    logger.debug("WS setting lazy load");
                    ((HashSessionManager) sessionManager).setLazyLoad(true);
                }
            }
        }

        // Remote printing service
        try {
            // Binds a PrintServiceProvider in JNDI under "print/printService". A naming failure is
            // only logged, and the server starts without the resource.
            Resource printService = new Resource("print/printService", new PrintServiceProvider());
            server.setAttribute("printService", printService);
        } catch (NamingException ex) {
            logger.error("Cannot register the printing service as global resource", ex);
        }

        return context;
    }

    private ErrorHandler getErrorHandler() {
        ErrorPageErrorHandler handler = new ErrorPageErrorHandler();
        handler.addErrorPage(HttpServletResponse.SC_FORBIDDEN, "/forbidden.html");
        handler.addErrorPage(HttpServletResponse.SC_NOT_FOUND, "/missing.html");
        // Every status from 500 to 599 shares one error page.
        handler.addErrorPage(500, 599, "/error.html");
        return handler;
    }

    private ServletHolder getMetricsServletHolder(String name, int order) {
        ServletHolder servlet = new ServletHolder(name, new AdminServlet());
        servlet.setInitOrder(order);
        return servlet;
    }

    private ServletHolder getJerseyServletHolder(String name, int order) {
        ServletHolder servlet = new ServletHolder(name, new SpringServlet());
        servlet.setInitOrder(order);
        // Jersey scans these packages, the Jackson JSON providers and the v2 and v3 API, for
        // resources and providers.
        servlet.setInitParameter("com.sun.jersey.config.property.packages",
                "com.fasterxml.jackson.jaxrs.json;"+
                "it.ralnelio.cm.api.config;" +
                "it.ralnelio.cm.api.v2;" +
                "it.ralnelio.cm.api.v3");
        // Each API request passes through the token filter before reaching a resource.
        servlet.setInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters",
                "it.ralnelio.cm.api.config.JwtAuthenticationTokenFilter");
        servlet.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters",
                "it.ralnelio.cm.api.config.CharsetResponseFilter");
        servlet.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
        servlet.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        return servlet;
    }

    private ServletHolder getAtmosphereServletHolder(String name, int order) {
        // Atmosphere servlet configuration
        ServletHolder servlet = new ServletHolder(name, new AtmosphereServlet());
        servlet.setInitOrder(order);
        // Async support lets the servlet hold connections open for long polling and WebSocket
        // traffic.
        servlet.setAsyncSupported(true);
        servlet.setInitParameter("org.atmosphere.servlet", "org.atmosphere.cpr.AtmosphereServlet");
        servlet.setInitParameter("org.atmosphere.cpr.broadcasterClass", "org.atmosphere.jersey.JerseyBroadcaster");
        servlet.setInitParameter("org.atmosphere.cpr.broadcasterCacheClass", "org.atmosphere.cache.UUIDBroadcasterCache");
        servlet.setInitParameter("org.atmosphere.cpr.AtmosphereInterceptor",
                "org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor," +
                "org.atmosphere.interceptor.AtmosphereResourceStateRecovery," +
                "org.atmosphere.interceptor.HeartbeatInterceptor," +
                "org.atmosphere.interceptor.CorsInterceptor");
        servlet.setInitParameter("org.atmosphere.websocket.messageContentType", "application/json");
        servlet.setInitParameter("org.atmosphere.useWebSocket", "true");
        servlet.setInitParameter("com.sun.jersey.spi.container.ResourceFilter", "org.atmosphere.core.AtmosphereFilter");

        // The stream servlet reuses the API servlet's token and charset filters, but scans only
        // the stream package.
        servlet.setInitParameter("com.sun.jersey.config.property.packages", "it.ralnelio.cm.stream");
        servlet.setInitParameter("com.sun.jersey.spi.container.ContainerRequestFilters",
                "it.ralnelio.cm.api.config.JwtAuthenticationTokenFilter");
        servlet.setInitParameter("com.sun.jersey.spi.container.ContainerResponseFilters",
                "it.ralnelio.cm.api.config.CharsetResponseFilter");
        servlet.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
        servlet.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        return servlet;
    }

    private FilterHolder getCorsFilterHolder(String name) {
        FilterHolder filter = new FilterHolder(CrossOriginFilter.class);
        filter.setName(name);
        // Any origin is allowed and credentials are permitted; preflight OPTIONS requests are
        // answered by the filter and not passed on, and browsers may cache them for 1800 seconds.
        filter.setInitParameter("Access-Control-Allow-Origin", "*");
        filter.setInitParameter("allowCredentials", "true");
        filter.setInitParameter("allowedHeaders", "Origin,Accept,Cache-Control,X-Requested-With,Content-Type,"
                + "Authorization,Access-Control-Request-Method,Access-Control-Request-Headers");
        filter.setInitParameter("allowedMethods", "DELETE,GET,HEAD,POST,PUT,OPTIONS");
        filter.setInitParameter("allowedOrigins", "*");
        filter.setInitParameter("chainPreflight", "false");
        filter.setInitParameter("preflightMaxAge", "1800");
        return filter;
    }

    private ResourceCollection getResourceCollection() throws IOException {
        // Resources are looked up in array order, so a file in the classpath webapp folder takes
        // precedence over a file of the same name in the picture, media, attachment or temp
        // directories.
        String[] urlStrings = {
                new ClassPathResource("webapp").getURI().toString(),
                System.getProperty("cm_picture_dir"),
                System.getProperty("cm_media_dir"),
                System.getProperty("cm_attachments_dir"),
                System.getProperty("cm_temp_dir")
        };
        return new ResourceCollection(urlStrings);
    }
}
