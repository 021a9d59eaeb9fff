package letto.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of an XML export. The key XMLMODE names the format (moodle, letto, sql, standard);
 * a new configuration exports in the program's own format.
 */
public class XMLconfig {

    private final Map<String, String> werte = new HashMap<>();

    public XMLconfig() {
        werte.put("XMLMODE", XMLnode.XMLMODE.letto.toString());
    }

    /** The value of the key, an empty string for an unknown key. */
    public String getString(String key) {
        String ret = werte.get(key);
        return ret == null ? "" : ret;
    }
}
