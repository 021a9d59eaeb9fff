package letto.components;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/** Messages for the user as JSF messages; without a JSF request (e.g. in timer threads) they are printed. */
public class Msg {

    public static void err(String summary, String detail) {
        show(FacesMessage.SEVERITY_ERROR, "ERROR", summary, detail);
    }

    public static void warn(String summary, String detail) {
        show(FacesMessage.SEVERITY_WARN, "WARN", summary, detail);
    }

    public static void info(String summary, String detail) {
        show(FacesMessage.SEVERITY_INFO, "INFO", summary, detail);
    }

    private static void show(FacesMessage.Severity severity, String label, String summary, String detail) {
        FacesContext fc = null;
        try {
            fc = FacesContext.getCurrentInstance();
        } catch (LinkageError e) {
            // no JSF implementation on the classpath (e.g. in unit tests)
        }
        if (fc != null) {
            fc.addMessage(null, new FacesMessage(severity, summary, detail));
        } else {
            System.out.println(label + ": " + summary + (detail == null || detail.isEmpty() ? "" : " - " + detail));
        }
    }
}
