package at.letto.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a zip archive; every added file is stored under its file name. */
public class ZipFileWriter {

    private final ZipOutputStream zip;

    public ZipFileWriter(String zipPath) throws IOException {
        File dir = new File(zipPath).getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs(); // like the TeX files, the archive's folder is made when missing
        zip = new ZipOutputStream(new FileOutputStream(zipPath));
    }

    public void addFile(String path) throws IOException {
        File f = new File(path);
        zip.putNextEntry(new ZipEntry(f.getName()));
        Files.copy(f.toPath(), zip);
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.close();
    }
}
