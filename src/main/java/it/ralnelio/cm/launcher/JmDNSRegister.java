/*
 * Publishes the launcher's web port over mDNS on the machine's IP address and withdraws it at
 * exit. Both methods lock on the class and share one static JmDNS field, which is null until
 * register creates it and again after unregister.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.PlatformUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Announces the web server by mDNS as the HTTP service "ClubManager", which the browser windows
 * look for. The "Address" property carries the address the launcher shows to the user.
 */
final class JmDNSRegister {

    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    static final String SERVICE_TYPE = "_http._tcp.local.";
    static final String SERVICE_NAME = "ClubManager";

    private static JmDNS jmDNS;

    private JmDNSRegister() {
    }

    static synchronized void register() {
        // While an instance exists a repeat call returns at once, so no second responder is
        // opened.
        if (jmDNS != null)
            return;
        final String ipAddress = PlatformUtil.getIpAddress();
        try {
            jmDNS = JmDNS.create(InetAddress.getByName(ipAddress));
            // The port comes from App.getPortNumber, and weight and priority are both 0.
            ServiceInfo serviceInfo = ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, App.getPortNumber(), 0, 0,
                    Collections.singletonMap("Address", ipAddress));
            jmDNS.registerService(serviceInfo);
            logger.info("Registered service {} on {}:{}", SERVICE_NAME, ipAddress, App.getPortNumber());
        } catch (IOException ex) {
            logger.error("Unable to register the mDNS service.", ex);
        }
    }

    static synchronized void unregister() {
        if (jmDNS == null)
            return;
        jmDNS.unregisterAllServices();
        try {
            jmDNS.close();
        } catch (IOException ex) {
            logger.warn("Failed to close JmDNS instance.", ex);
        }
        // Cleared even when close fails, so a later register starts afresh.
        jmDNS = null;
    }
}
