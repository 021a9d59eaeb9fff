package letto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.enterprise.inject.spi.CDI;

import daten.database.GlobalConfig;
import daten.database.Schule;
import letto.config.application.ConfigApplication;

/**
 * Static access to texts, settings and resources of the web application.
 * The settings live in the application bean "configGlobal" (ConfigApplication), looked up through CDI.
 */
public class Conf {

    /** Where resources are taken from. */
    public enum RES_MODE { SCHULE }

    /** Resource bundle with the texts of Res (src/main/resources/letto/Res.properties). */
    private static final String RES_BUNDLE = "letto.Res";

    private static boolean server = false;

    /** Marks that the code runs inside the web server. */
    public static void setServer() {
        server = true;
    }

    public static boolean isServer() {
        return server;
    }

    public static String getOS() {
        return System.getProperty("os.name");
    }

    public static boolean isLinux() {
        return getOS().toLowerCase().contains("linux");
    }

    public static boolean isWindows() {
        return getOS().toLowerCase().startsWith("windows");
    }

    /** Text for the key from the resource bundle, the key itself if there is none. */
    public static String Res(String key) {
        if (key == null) return "";
        try {
            return ResourceBundle.getBundle(RES_BUNDLE, Locale.ROOT).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** Text of the server-wide configuration entry, null if there is no such entry. */
    public static String Get(String key) {
        try {
            GlobalConfig c = configGlobal().get(key, null);
            return c == null ? null : c.getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes (creates or overwrites) the configuration entry of a school. */
    public static void setGlobal(String key, String value, Schule schule, String help) {
        try {
            configGlobal().set(key, value, false, false, help, false, schule, false);
        } catch (Exception e) {
            System.out.println("Konfigurationseintrag " + key + " konnte nicht gespeichert werden: " + e);
        }
    }

    /** The application bean that holds the configuration. */
    private static ConfigApplication configGlobal() {
        return CDI.current().select(ConfigApplication.class).get();
    }

    /** The lines of a text file; empty if it cannot be read. */
    public static Vector<String> loadConfigFile(String filename) {
        Vector<String> ret = new Vector<>();
        try {
            ret.addAll(Files.readAllLines(Paths.get(filename), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("Datei " + filename + " konnte nicht gelesen werden!");
        }
        return ret;
    }

    /** Classpath resource, the name taken from the classpath root; null if it is missing. */
    public static InputStream getResourceAsStream(String resource) {
        return Conf.class.getResourceAsStream("/" + resource);
    }

    /** First line of the resource revision.txt, "" if it is missing. */
    public static String getRevision() {
        try (InputStream res = getResourceAsStream("revision.txt")) {
            if (res == null) return "";
            String s = new BufferedReader(new InputStreamReader(res, StandardCharsets.UTF_8)).readLine();
            return s == null ? "" : s.trim();
        } catch (IOException e) {
            return "";
        }
    }
}
