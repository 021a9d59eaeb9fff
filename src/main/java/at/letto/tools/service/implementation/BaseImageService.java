package at.letto.tools.service.implementation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import at.letto.tools.dto.FileDTO;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.ImageService;

/**
 * Images stored as files in a directory (fileDir) that the web server serves under webPath.
 * A webPath without a scheme (e.g. "host/images") is used as "//host/images".
 */
public class BaseImageService implements ImageService {

    protected final File dir;
    protected final String webPath;

    /**
     * @param createDir true: a missing directory is created; false: it must exist already
     * @throws IOException if the directory is missing (and cannot be created) or not writable
     */
    public BaseImageService(String fileDir, String webPath, boolean createDir) throws IOException {
        if (fileDir == null || webPath == null) throw new IOException("Kein Pfad für die Bilder angegeben");
        dir = new File(fileDir);
        if (!dir.isDirectory()) {
            if (!createDir) throw new IOException("Verzeichnis " + fileDir + " existiert nicht");
            if (!dir.mkdirs()) throw new IOException("Verzeichnis " + fileDir + " kann nicht angelegt werden");
        }
        if (!dir.canWrite()) throw new IOException("Verzeichnis " + fileDir + " ist nicht beschreibbar");
        String w = webPath.endsWith("/") ? webPath.substring(0, webPath.length() - 1) : webPath;
        if (!w.startsWith("/") && !w.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) w = "//" + w;
        this.webPath = w;
    }

    @Override
    public void saveImage(byte[] inhalt, String fileName) {
        try {
            Files.write(new File(dir, new File(fileName).getName()).toPath(), inhalt);
        } catch (Exception e) {
            System.out.println("Bild " + fileName + " konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    @Override
    public String getImageWeb(FileDTO img, boolean html) {
        if (img == null) return "";
        String name = fileName(img);
        saveImage(img.getData(), name);
        return web(name, html);
    }

    /** The name under which the image is stored. */
    protected String fileName(FileDTO img) {
        return new File(img.getName()).getName();
    }

    protected String web(String name, boolean html) {
        String url = webPath + "/" + name;
        return html ? "<img src=\"" + HTMLtool.StringToXML(url) + "\" alt=\"" + HTMLtool.StringToXML(name) + "\"/>" : url;
    }
}
