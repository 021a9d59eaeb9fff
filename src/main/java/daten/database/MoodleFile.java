package daten.database;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import at.letto.globalinterfaces.LettoFile;
import letto.xml.XMLnode;
import lombok.Getter;
import lombok.Setter;

/** A file (image) attached to a text of a question; its content is an Image. */
@Entity
public class MoodleFile implements LettoFile, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    /** Its key has ON DELETE CASCADE: MoodleText.files (@CascadeOnDelete) leaves these rows to the database, and the key made from this side lacks it. */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_MOODLEFILE_MOODLETEXT_ID",
            foreignKeyDefinition = "FOREIGN KEY (MOODLETEXT_ID) REFERENCES MOODLETEXT (ID) ON DELETE CASCADE"))
    @Getter
    @Setter
    private MoodleText moodleText;

    @Column(length = 250)
    @Setter
    private String filename = "";

    // a table with one declared foreign key gets no others made, so this one is declared too
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_MOODLEFILE_IMAGE_ID", foreignKeyDefinition = "FOREIGN KEY (IMAGE_ID) REFERENCES IMAGE (ID)"))
    @Setter
    private Image image;

    public MoodleFile() {
    }

    public MoodleFile(MoodleText owner) {
        this.moodleText = owner;
        this.image = new Image();
        image.getMoodleFiles().add(this);
    }

    public MoodleFile clone(MoodleText newOwner, boolean copyId) {
        MoodleFile f = new MoodleFile();
        f.moodleText = newOwner;
        if (copyId) f.id = id;
        f.filename = filename;
        f.image = image;
        return f;
    }

    @Override
    public String getFilename() {
        return filename == null ? "" : filename;
    }

    /** The image of the file, created empty when there is none. */
    public Image getImage() {
        if (image == null) {
            image = new Image();
            image.getMoodleFiles().add(this);
        }
        return image;
    }

    /** HTML {@code <img>} showing the image inline; with dblClick a double click opens it full size. */
    @Override
    public String getImageWeb(Boolean dblClick) {
        String src = "data:" + getImage().getMimeType(getFilename()) + ";base64," + getImage().getBase64();
        String ret = "<img src=\"" + src + "\" alt=\"" + getFilename().replace("\"", "") + "\"";
        if (dblClick != null && dblClick) ret += " ondblclick=\"window.open(this.src)\"";
        return ret + "/>";
    }

    /** The file as {@code <file name="…" path="/" encoding="base64">…</file>}. */
    public String toXML(int tabs) {
        return XMLnode.tab(tabs) + "<file name=\"" + getFilename().replace("\"", "") + "\" path=\"/\" encoding=\"base64\">"
                + getImage().getBase64() + "</file>\n";
    }
}
