package letto.config.application;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Checks web addresses and downloads the JavaScript libraries into the server's file system. */
public class Download {

    /** Report (HTML) of the last check or download. */
    public static String state = "";

    /** null if the URL can be read, else the error. */
    public static String checkUrl(String url, Protokoll p) {
        String err = read(url);
        if (err == null || p != Protokoll.HTTP_or_HTTPS) return err;
        String other = url.startsWith("https://") ? "http://" + url.substring(8)
                : url.startsWith("http://") ? "https://" + url.substring(7) : null;
        return other == null || read(other) != null ? err : null;
    }

    private static String read(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            c.disconnect();
            return code == 200 ? null : url + ": HTTP " + code;
        } catch (Exception e) {
            return url + ": " + e;
        }
    }

    /** Downloads the script files the pages link (MathJax, code-prettify) into targetDir; true if all arrived. */
    public static boolean downloadJsLibs(String targetDir) {
        String[] urls = { ConfigApplication.mathjaxDir.replaceAll("\\?.*", ""), ConfigApplication.codePrettify };
        state = "";
        boolean ok = true;
        for (String url : urls) {
            String name = url.substring(url.lastIndexOf('/') + 1);
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, Paths.get(targetDir, name), StandardCopyOption.REPLACE_EXISTING);
                state += "<div>" + name + " geladen</div>";
            } catch (Exception e) {
                state += "<div>" + name + " konnte nicht von " + url + " geladen werden: " + e + "</div>";
                ok = false;
            }
        }
        return ok;
    }
}
