package at.letto.tools.service.implementation;

import java.io.File;
import java.io.IOException;

import at.letto.tools.dto.FileDTO;

/** One temporary image file (e.g. a plugin preview): every image is written to the same file name; delete removes it. */
public class TempImageService extends BaseImageService {

    private final String fileName;

    public TempImageService(String tempFilePath, String tempWebPath, String fileName) throws IOException {
        super(tempFilePath, tempWebPath, true);
        this.fileName = new File(fileName).getName();
    }

    @Override
    protected String fileName(FileDTO img) {
        return fileName;
    }

    /** Removes the temporary file. */
    public void delete() {
        new File(dir, fileName).delete();
    }
}
