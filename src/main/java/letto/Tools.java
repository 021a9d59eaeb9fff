package letto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/** Downloads to the browser of the current JSF request, and time stamps in the log. */
public class Tools {

    /** Kind of a text download. */
    public enum ExportTyp { xml, txt }

    private static final ThreadLocal<Long> lastTime = new ThreadLocal<>();

    /** Prints the text with the milliseconds since the previous call of this thread. */
    public static void logTimeDiff(String text) {
        logTimeDiff(text, true);
    }

    /**
     * Prints the text; with showDiff also the milliseconds since the previous call of this thread.
     * Every call starts the next measurement.
     */
    public static void logTimeDiff(String text, boolean showDiff) {
        long now = System.currentTimeMillis();
        Long last = lastTime.get();
        if (showDiff && last != null) System.out.println(text + (now - last) + " ms");
        else System.out.println(text);
        lastTime.set(now);
    }

    public static void downloadString(String content, String fileName, ExportTyp typ) {
        downloadString(content, fileName, typ, StandardCharsets.UTF_8);
    }

    public static void downloadString(String content, String fileName, ExportTyp typ, Charset charset) {
        String contentType = (typ == ExportTyp.xml ? "application/xml" : "text/plain") + "; charset=" + charset.name();
        download((content == null ? "" : content).getBytes(charset), fileName, contentType);
    }

    public static void downloadPDF(String path) {
        downloadFile(path, "application/pdf");
    }

    public static void downloadZIP(String path) {
        downloadFile(path, "application/zip");
    }

    /** Sends the file with this content type as an attachment. */
    public static void downloadFile(String path, String contentType) {
        try {
            File f = new File(path);
            download(Files.readAllBytes(f.toPath()), f.getName(), contentType);
        } catch (Exception e) {
            downloadError("Die Datei " + path + " kann nicht gelesen werden: " + e.getMessage());
        }
    }

    /** Sends the error text as the text file fehler.txt. */
    public static void downloadError(String text) {
        download((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), "fehler.txt", "text/plain; charset=UTF-8");
    }

    private static void download(byte[] data, String fileName, String contentType) {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc == null) {
            System.out.println("Download von " + fileName + " nicht möglich: keine JSF-Anfrage");
            return;
        }
        ExternalContext ec = fc.getExternalContext();
        try {
            ec.responseReset();
            ec.setResponseContentType(contentType);
            ec.setResponseContentLength(data.length);
            ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            OutputStream out = ec.getResponseOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            System.out.println("Download von " + fileName + " fehlgeschlagen: " + e.getMessage());
        }
        fc.responseComplete();
    }
}
