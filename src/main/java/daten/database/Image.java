package daten.database;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Lob;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** The content of an image file, shared by the files that show it. */
@Entity
@NamedQuery(name = "Image.findAll", query = "SELECT i FROM Image i")
public class Image implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    @Lob
    @Getter
    @Setter
    private byte[] inhalt = new byte[0];

    @OneToMany(mappedBy = "image")
    @Getter
    private List<MoodleFile> moodleFiles = new ArrayList<>();

    /** Sets the content from text: base64 encoded (whitespace allowed) or the text itself. */
    public void setInhalt(String content, boolean base64) {
        if (content == null) content = "";
        if (base64) {
            try {
                inhalt = Base64.getMimeDecoder().decode(content);
            } catch (IllegalArgumentException e) {
                inhalt = new byte[0];
            }
        } else {
            inhalt = content.getBytes(StandardCharsets.UTF_8);
        }
    }

    public String getBase64() {
        return Base64.getEncoder().encodeToString(inhalt == null ? new byte[0] : inhalt);
    }

    /** MIME type from the file name's extension. */
    public String getMimeType(String filename) {
        String f = filename == null ? "" : filename.toLowerCase();
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".gif")) return "image/gif";
        if (f.endsWith(".svg")) return "image/svg+xml";
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Name under which the image is stored: that of the first file showing it, else its id. */
    public String getFileName() {
        return moodleFiles.isEmpty() ? "image" + id : moodleFiles.get(0).getFilename();
    }
}
