package at.letto.tools;

import java.io.File;
import java.io.IOException;

/** Small helpers for texts and files. */
public class Cmd {

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Makes sure the file exists (an empty one is created, with its directories). */
    public static void GenerateFile(String path) throws IOException {
        File f = new File(path);
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("Verzeichnis " + dir + " kann nicht angelegt werden");
        if (!f.exists()) f.createNewFile();
    }
}
