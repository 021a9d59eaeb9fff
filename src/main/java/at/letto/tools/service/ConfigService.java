package at.letto.tools.service;

import lombok.Getter;
import lombok.Setter;

/** Settings of the server administration page: script path, watchdog, revision for updates, shell command and its answer. */
@Getter
@Setter
public class ConfigService {

    /** Directory of the server scripts (e.g. /opt/letto). */
    private String scriptPath;

    /** Watchdog interval in seconds. */
    private int watchdogTime = 0;

    /** Address the watchdog checks. */
    private String watchdogURL = "";

    /** Revision that an update installs ("" = the newest). */
    private String revNr = "";

    /** Command that the administrator lets the LTI service run. */
    private String cmd = "";

    /** Answer of the last update or command. */
    private String msg = "";

    public ConfigService(String scriptPath) {
        this.scriptPath = scriptPath;
    }
}
