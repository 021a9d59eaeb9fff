package at.letto.tools;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/** Facts about the server this program runs on. */
public class ServerStatus {

    /**
     * true: the licence server runs on this machine (http://localhost:8083). Read at start from the
     * setting LETTO_LICENSE_LOCAL (system property or environment variable), false without it.
     */
    public static boolean isLocal = Boolean.parseBoolean(System.getProperty("LETTO_LICENSE_LOCAL", System.getenv("LETTO_LICENSE_LOCAL")));

    /** Name, version and architecture of the operating system. */
    public static String getBetriebssystem() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /** Name and version of the Java EE server; "" outside a JSF request. */
    public static String getServerVersion() {
        try {
            FacesContext fc = FacesContext.getCurrentInstance();
            if (fc == null) return "";
            return ((ServletContext) fc.getExternalContext().getContext()).getServerInfo();
        } catch (Exception | LinkageError e) {
            return "";
        }
    }
}
