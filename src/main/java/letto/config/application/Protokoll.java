package letto.config.application;

/** Which protocol a URL check may use. */
public enum Protokoll {
    /** The URL as given, and if that fails with the other of http and https. */
    HTTP_or_HTTPS
}
