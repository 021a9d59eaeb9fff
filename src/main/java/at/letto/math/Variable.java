package at.letto.math;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defaults for new dataset variables, read from the config text "datasetDefault": one line per
 * name "name;unit;flag;range", the line "default" gives the general range.
 */
public class Variable {

    private final boolean useEinheiten;
    private final Map<String, String[]> defaults = new LinkedHashMap<>();

    public Variable(String datasetDefault, boolean useEinheiten) {
        this.useEinheiten = useEinheiten;
        if (datasetDefault == null) return;
        for (String zeile : datasetDefault.split("\\r?\\n")) {
            String[] t = zeile.split(";", -1);
            if (t.length >= 4 && !t[0].trim().isEmpty()) defaults.put(t[0].trim(), new String[]{t[1].trim(), t[3].trim()});
        }
    }

    public boolean isUseEinheiten() { return useEinheiten; }

    /** Default unit for the name, "" if none. */
    public String getDefaultEH(String name) {
        String[] d = defaults.get(name);
        return d == null ? "" : d[0];
    }

    /** Default range for the name, "" if none. */
    public String getDefaultDS(String name) {
        String[] d = defaults.get(name);
        return d == null ? "" : d[1];
    }

    /** General default range. */
    public String getDefaultDS() { return getDefaultDS("default"); }
}
