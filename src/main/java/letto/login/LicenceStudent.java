package letto.login;

import javax.persistence.EntityManager;

import at.letto.tools.LicenseKey;
import daten.database.User;

/** The own licence of an extern (individually licensed) user. */
public class LicenceStudent {

    /** true if the user's licence key is accepted; LicenseKey accepts none that it reads. */
    public static boolean loadLicence(String licence, User user, EntityManager em) {
        return new LicenseKey(licence).isOk();
    }
}
