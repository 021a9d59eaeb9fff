package at.letto.service;

import at.letto.tools.service.ImageService;

import java.util.Vector;

/** What the shared code asks of the server it runs in: texts, settings, messages and image services. */
public interface ServerConfigurationService {

    /** Localised text for a key of the resource bundle (the key itself if it is unknown). */
    String Res(String key);

    String getOS();

    boolean isLinux();

    boolean isWindows();

    boolean isServer();

    /** Value of a server-wide configuration entry. */
    String Get(String key);

    Vector<String> loadConfigFile(String filename);

    void Msg1(String message);

    String getCurrentTime();

    void err(String txt1, String txt2);

    void warn(String txt1, String txt2);

    void info(String txt1, String txt2);

    /** The lines of a classpath resource. */
    Vector<String> readResourceFile(String resource);

    ImageService getPluginImageService();

    ImageService getImageService();

    ImageService getFotoImageService();

}
