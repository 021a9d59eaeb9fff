/*
 * Provides the license server's base URL (local or remote, chosen by ServerStatus.isLocal), this
 * server's rest key from the application config, and a factory for JAX-RS clients.
 * pingLicenseServer combines the URL and a client into a reachability check. Callers append
 * endpoint paths to the base URL and close each client they obtain.
 */
package at.letto.lettoserver.licenseservice;

import at.letto.tools.ServerStatus;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import letto.config.application.ConfigApplication;

public class RestParameter {



    /**
     * Server-Adresse und Parameter des Lizenzservers.
     * @return	Server-Adresse des Lizenzservers inklusive API-Pfad
     */
    public static String getRestURILizenzserver() {
        // Local mode uses plain HTTP on port 8083 and remote mode uses HTTPS. Both get
        // "/lettolicense/api" appended, so callers add paths such as "/ping" directly.
        return (ServerStatus.isLocal?"http://localhost:8083":"https://www.lizenzserver.example")+"/lettolicense/api";
    }

    /**
     * Restkey für diesen Server
     * @return restkey des Servers
     */
    public static String getRestKey() {
        // Surrounding whitespace in the configured key is removed before it is sent.
        return ConfigApplication.restKey.trim();
    }

    /**
     * A new client is built on every call, and the caller owns it and must close it.
     */
    public static Client getRestClient() {
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make the context use the JSSE default managers.
            sc.init(null,null, new SecureRandom());

            Client client = ClientBuilder.newBuilder()
                    .sslContext(sc)
                    .build();
            return client;
        } catch (Exception e) {
          // If the TLSv1.2 setup fails, a client with default settings is returned instead of an
          // error.
          return ClientBuilder.newClient() ;
        }
    }

    /**
     * Test, ob die Verbindung zum Lizenzserver funktioniert.
     * @return true, wenn Verbindung hergestellt werden konnte.
     */
    static public boolean pingLicenseServer() {
        try {
            Client client = getRestClient();
            Response response = client.target(getRestURILizenzserver() + "/ping").
                    request(MediaType.APPLICATION_JSON).get();
            try {
                String ret = response.readEntity(String.class);
                client.close();
                // Only the exact body "pong" counts as reachable; any other body, whatever the
                // HTTP status, gives false.
                if (ret.equals("pong")) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // The client is also closed when reading the body fails.
                client.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
