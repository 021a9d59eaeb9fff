package at.letto.tools;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licence key of a school, as issued by the licence server.
 * Format: "payload.signature". payload is Base64URL of UTF-8 lines "name=value" (e.g.
 * "automaticBill=true", "sammlung.NAME=KEY"); signature is Base64URL of the SHA256withRSA
 * signature of the payload by the licence server. The licence server's public key is not part of
 * this program and no setting supplies it, so no key read here is valid by itself: only the
 * licence server judges a key. An empty, unknown or malformed key never throws.
 */
public class LicenseKey implements Serializable {

    private final Map<String, String> fields = new LinkedHashMap<>();
    private String signature = "";
    private String payload = "";
    private boolean ok = false;

    public LicenseKey(String key) {
        try {
            if (key == null) return;
            key = key.trim();
            int dot = key.indexOf('.');
            if (dot <= 0) return;
            String p = key.substring(0, dot);
            String s = key.substring(dot + 1);
            String text = new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    if (!line.trim().isEmpty()) { fields.clear(); return; }  // malformed
                    continue;
                }
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            payload = p;
            signature = s;
        } catch (Exception e) {
            fields.clear();
            payload = "";
            signature = "";
            ok = false;
        }
    }

    /** true only if the object was marked by setOk. */
    public boolean isOk() {
        return ok;
    }

    /**
     * Marks this object as accepted, e.g. before the key is sent to the licence server for a new
     * one. It changes only this object: getKey still carries the original signature.
     */
    public void setOk() {
        ok = true;
    }

    /** The key text ("" if nothing could be read); setOk does not change it. */
    public String getKey() {
        if (payload.isEmpty()) return "";
        return payload + "." + signature;
    }

    /** Licence with automatic billing (universities). */
    public boolean isAutomaticBill() {
        if (!ok) return false;
        String v = fields.get("automaticBill");
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** The key ("key[:...]") of a protected collection of examples; null if the licence has none or is not valid. */
    public String getKeyForBeispielsammlung(String collectionName) {
        if (!ok || collectionName == null) return null;
        return fields.get("sammlung." + collectionName);
    }
}
