/*
 * Describes this server to the license server: rest key, two IP addresses and two domains,
 * operating system, Java and application-server details, revision, info and a message.
 */
package at.letto.lettolicense.dto.licensecheck;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Daten dieses Servers am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class LettoServerDTO {
    /**
     * Defaults to empty, so the no-argument form has no null key; the constructors overwrite it
     * with the given value.
     */
    private String restkey = "";
    private String ip1;
    private String ip2;
    private String domain1;
    private String domain2;
    private String betriebssystem;
    private String javaVersion;
    private String jeeserver;
    private String lettoRevision;
    private String info;
    private String msg;

    public LettoServerDTO(String restkey, String ip1, String ip2, String domain1, String domain2, String betriebssystem,
                          String javaVersion, String jeeserver, String lettoRevision, String info, String msg) {
        this.restkey = restkey;
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.domain1 = domain1;
        this.domain2 = domain2;
        this.betriebssystem = betriebssystem;
        this.javaVersion = javaVersion;
        this.jeeserver = jeeserver;
        this.lettoRevision = lettoRevision;
        this.info = info;
        this.msg = msg;
    }

    /**
     * Sets only the key and the message; every other field stays null.
     */
    public LettoServerDTO(String restkey, String msg) {
        this.restkey = restkey;
        this.msg = msg;
    }
}
