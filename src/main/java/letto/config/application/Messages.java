package letto.config.application;

/** Status texts of the administration page shared by all sessions. */
public class Messages {

    /** Report (HTML) of the last initialisation of the image services. */
    public static String msgImages = "";
}
