/*
 * Persistent grade-book column of one teacher-class, with its type, weight, date, optional
 * competence and level, and an optional parent through which columns nest into a tree. toXML walks
 * that tree depth-first, writing each part one tab deeper inside its parent's element;
 * LehrerKlasse.toXML calls it for each of its columns.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import at.letto.IdEntity;
import at.letto.dto.enums.Level;
import letto.xml.XMLnode;
import lombok.Getter;
import lombok.Setter;
import org.eclipse.persistence.annotations.Noncacheable;

/** A class-wide assessment (a column of the grade book), possibly a part (parent) of another one. */
@Entity
@Getter
@Setter
public class KlassenBeurteilung implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @Column(length = 250)
    private String name = "";

    @Lob
    private String aufgabenstellung = "";

    @ManyToOne
    private BeurteilungsartGlobal beurteilungsartGlobal;

    @Column(length = 250)
    private String bezeichnerBeurteilungsart = "";

    private double gewicht = 1.0;

    @Temporal(TemporalType.TIMESTAMP)
    private Date datum;

    @ManyToOne
    private Kompetenz selKompetenz;

    @Enumerated(EnumType.ORDINAL)
    private Level selectedLevel;

    private boolean showDateBeurteilung = false;

    private boolean testAllowed = false;

    @ManyToOne
    private User fremdLehrer;

    @ManyToOne
    private Activity activity;

    /**
     * Null for a top-level column; on a part it is the column the part belongs to, and this field
     * is the owning side that subKlassenbeurteilungen is mapped by.
     */
    @ManyToOne
    private KlassenBeurteilung parent;

    /** The parts of the column; read anew, as the services do not add to it. */
    @OneToMany(mappedBy = "parent")
    @Noncacheable
    private List<KlassenBeurteilung> subKlassenbeurteilungen = new ArrayList<>();

    /** The column as {@code <klassenbeurteilung>}: name, art, date, weight, task and its parts. */
    public String toXML(int tabs) {
        // The opening tag is indented by tabs, each field one tab more.
        StringBuilder sb = new StringBuilder(XMLnode.tab(tabs) + "<klassenbeurteilung>\n");
        sb.append(XMLnode.XMLInt(tabs + 1, "id", id));
        sb.append(XMLnode.XMLString(tabs + 1, "name", name));
        // A column without a type writes an empty beurteilungsart element rather than omitting it.
        sb.append(XMLnode.XMLString(tabs + 1, "beurteilungsart", beurteilungsartGlobal != null ? beurteilungsartGlobal.getName() : ""));
        sb.append(XMLnode.XMLString(tabs + 1, "bezeichner", bezeichnerBeurteilungsart));
        sb.append(XMLnode.XMLDate(tabs + 1, "datum", datum));
        sb.append(XMLnode.XMLDouble(tabs + 1, "gewicht", gewicht));
        sb.append(XMLnode.XMLCData(tabs + 1, "aufgabenstellung", aufgabenstellung));
        // Recurses into the parts, one tab deeper per level, so the output nests as the parent
        // links do; the parent links must form a tree for this to end.
        for (KlassenBeurteilung t : subKlassenbeurteilungen) sb.append(t.toXML(tabs + 1));
        return sb.append(XMLnode.tab(tabs)).append("</klassenbeurteilung>\n").toString();
    }
}
