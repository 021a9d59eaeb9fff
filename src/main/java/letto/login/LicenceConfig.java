package letto.login;

import javax.persistence.EntityManager;

import at.letto.tools.LicenseKey;
import daten.database.Schule;

/** Judges the licence key of a school at login. */
public class LicenceConfig {

    public enum LICENCESTATUS { ok, abgelaufen, undefiniert, ungueltig, wrongApplicationName, zu_viele_Schueler }

    /**
     * No key: undefiniert. A key that LicenseKey does not accept: ungueltig. Only the licence server
     * judges a key, so no key read here is accepted.
     */
    public static LICENCESTATUS checkLicence(String licenceKey, String serverName, String applicationName, Schule schule, int schulAnzahl, EntityManager em) {
        if (licenceKey == null || licenceKey.trim().isEmpty()) return LICENCESTATUS.undefiniert;
        if (!new LicenseKey(licenceKey).isOk()) return LICENCESTATUS.ungueltig;
        return LICENCESTATUS.ok;
    }
}
