/*
 * Holds the request for one school's license check: a rest key, the license key, details of the
 * running environment and the school id. Lombok adds getters, setters and an empty constructor.
 */
package at.letto.lettolicense.dto.licensecheck;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Anfrage zur Prüfung der Lizenz einer Schule am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class LicenseCheckSchuleRequestDTO {
    private String restkey;
    private String licenseKey;
    private String betriebssystem;
    private String javaVersion;
    private String jeeserver;
    private String lettoRevision;
    private int idSchule;

    /**
     * Stores all seven arguments as given, without checks or defaults.
     */
    public LicenseCheckSchuleRequestDTO(String restkey, String licenseKey, String betriebssystem, String javaVersion,
                                        String jeeserver, String lettoRevision, int idSchule) {
        this.restkey = restkey;
        this.licenseKey = licenseKey;
        this.betriebssystem = betriebssystem;
        this.javaVersion = javaVersion;
        this.jeeserver = jeeserver;
        this.lettoRevision = lettoRevision;
        this.idSchule = idSchule;
    }
}
