package at.letto;

import at.letto.service.ServerConfigurationService;

/** Holder of the server configuration service; the web application installs it at start-up. */
public class ServerConfiguration {

    public static ServerConfigurationService service;

}
