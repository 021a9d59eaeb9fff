package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import at.letto.globalinterfaces.LettoFile;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import letto.xml.XMLnode;
import lombok.Getter;
import lombok.Setter;

/**
 * A rich (HTML) text of a question with its files (images, referenced as [IMGn] in the text):
 * question text, feedbacks, grader info or a hint, by its position in the question's list.
 */
@Entity
public class MoodleText implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    @ManyToOne
    @Getter
    @Setter
    private Question parent;

    @Lob
    private String text = "";

    @OneToMany(mappedBy = "moodleText", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleFile> files = new ArrayList<>();

    public MoodleText() {
    }

    public MoodleText(Question parent) {
        this.parent = parent;
    }

    /**
     * Reads the program's own {@code <text art="…"><![CDATA[…]]><file name="…">base64</file></text>}
     * written by {@link #toLettoXML(int, String)}.
     */
    public MoodleText(Question parent, Node node) {
        this.parent = parent;
        text = XMLnode.getCDataNode(node);
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node f = c.item(i);
            if (f.getNodeType() == Node.ELEMENT_NODE && f.getNodeName().equals("file")) {
                MoodleFile file = new MoodleFile(this);
                Node name = f.getAttributes().getNamedItem("name");
                file.setFilename(name == null ? "" : name.getNodeValue());
                file.getImage().setInhalt(XMLnode.getStringNode(f).trim(), true);
                files.add(file);
            }
        }
    }

    public MoodleText clone(Question newParent, boolean copyId) {
        MoodleText t = new MoodleText(newParent);
        if (copyId) t.id = id;
        t.text = text;
        for (MoodleFile f : files) t.files.add(f.clone(t, copyId));
        return t;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public List<MoodleFile> getFiles() {
        return files;
    }

    public List<LettoFile> getLettoFiles() {
        return new ArrayList<>(files);
    }

    /** File number nr (as in [IMGnr]), null when there is none. */
    public MoodleFile getfile(int nr) {
        if (nr < 0 || nr >= files.size()) return null;
        return files.get(nr);
    }

    public void addfile(MoodleFile file) {
        file.setMoodleText(this);
        files.add(file);
    }

    /** The text as TeX, with the question's plugins and variable values. */
    public String toTEX(TexPrintContext context) {
        if (parent != null) return parent.answerToTEX(getText());
        return Tex.stringToTex(getText());
    }

    /** The text in the program's own XML format, labelled with its kind (art). */
    public String toLettoXML(int tabs, String art) {
        StringBuilder sb = new StringBuilder();
        sb.append(XMLnode.tab(tabs)).append("<text art=\"").append(art == null ? "" : art).append("\">");
        sb.append("<![CDATA[").append(getText().replace("]]>", "]]]]><![CDATA[>")).append("]]>\n");
        for (MoodleFile f : files) sb.append(f.toXML(tabs + 1));
        sb.append(XMLnode.tab(tabs)).append("</text>\n");
        return sb.toString();
    }

    /**
     * The text as Moodle element {@code <tag format="html"><text>…</text><file …/></tag>}; in the
     * standard export as plain element. format null means "html"; nr is the number of the dataset
     * in the standard export, -1 for none.
     */
    public String toXML(int tabs, String tag, String format, XMLnode.XMLMODE mode, int nr) {
        if (mode == XMLnode.XMLMODE.standard) return XMLnode.XMLCData(tabs, tag, getText());
        StringBuilder sb = new StringBuilder();
        sb.append(XMLnode.tab(tabs)).append("<").append(tag).append(" format=\"").append(format == null ? "html" : format).append("\">\n");
        sb.append(XMLnode.tab(tabs + 1)).append("<text><![CDATA[").append(getText().replace("]]>", "]]]]><![CDATA[>")).append("]]></text>\n");
        for (MoodleFile f : files) sb.append(f.toXML(tabs + 1));
        sb.append(XMLnode.tab(tabs)).append("</").append(tag).append(">\n");
        return sb.toString();
    }

    public String toXML(int tabs, String tag, String format, XMLnode.XMLMODE mode) {
        return toXML(tabs, tag, format, mode, -1);
    }

    @Override
    public String toString() {
        return getText();
    }
}
