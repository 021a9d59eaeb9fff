package at.letto.tools.service;

import at.letto.tools.dto.FileDTO;

/** Stores images as files and tells the web address under which they are served. */
public interface ImageService {

    /** Writes the content as a file of this name into the image directory. */
    void saveImage(byte[] inhalt, String fileName);

    /**
     * Stores the image and returns where the browser finds it.
     * @param html true: an HTML img tag, false: only the web address
     */
    String getImageWeb(FileDTO img, boolean html);

}
