/*
 * A JPA entity for one grade-book assessment of a pupil (user) in a LehrerKlasse, linked to a
 * class assessment column, a global kind of assessment and optionally an activity. Assessments
 * form a tree through parent and subBeurteilungen. toXML walks that tree recursively, so each
 * part's element is written nested inside its parent's element. Competence ratings hang off each
 * assessment and are persisted and removed together with it.
 */
package daten.database;

import lombok.Setter;
import lombok.Getter;
import at.letto.IdEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import javax.persistence.TemporalType;
import javax.persistence.Temporal;
import javax.persistence.Lob;
import javax.persistence.Column;
import javax.persistence.CascadeType;
import javax.persistence.OneToMany;
import javax.persistence.ManyToOne;
import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import letto.xml.XMLnode;
import org.eclipse.persistence.annotations.Noncacheable;

/** An assessment of a pupil in the grade book. */
@Entity
@Getter
@Setter
public class Beurteilung implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @ManyToOne
    private User user;

    @ManyToOne
    private KlassenBeurteilung klassenBeurteilung;

    @ManyToOne
    private BeurteilungsartGlobal beurteilungsartGlobal;

    @Column(length = 250)
    private String bezeichnerBeurteilungsart = "";

    @Temporal(TemporalType.TIMESTAMP)
    private Date datum;

    @Column(length = 20)
    private String note;

    private double prozent = 0;

    private double gewicht = 1.0;

    @Lob
    private String fragetext = "";

    @Column(length = 100)
    private String input = "";

    @ManyToOne
    private Activity activity;

    /**
     * This is the assessment this one is a part of, and it is null for an assessment without a
     * parent.
     */
    @ManyToOne
    private Beurteilung parent;

    /** The grades of the parts; read anew, as the services do not add to it. */
    @OneToMany(mappedBy = "parent")
    @Noncacheable
    private List<Beurteilung> subBeurteilungen = new ArrayList<>();

    @ManyToOne
    private User fremdLehrer;

    /**
     * Cascade ALL with orphanRemoval persists and removes the competence links together with this
     * assessment, and a link taken out of this list is deleted when the change is saved.
     */
    @OneToMany(mappedBy = "beurteilung", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<KompetenzBeurteilung> kompetenzenLink = new ArrayList<>();

    /** The assessment as {@code <beurteilung>}: pupil, column (id), art, date, grade and the grades of its parts. */
    public String toXML(int tabs) {
        StringBuilder sb = new StringBuilder(XMLnode.tab(tabs) + "<beurteilung>\n");
        sb.append(XMLnode.XMLInt(tabs + 1, "id", id));
        // A missing pupil, column or kind of assessment is written as an empty name or as id 0
        // instead of failing, so an incomplete assessment can still be exported.
        sb.append(XMLnode.XMLString(tabs + 1, "schueler", user != null ? user.getName() : ""));
        sb.append(XMLnode.XMLInt(tabs + 1, "klassenbeurteilung", klassenBeurteilung != null ? klassenBeurteilung.getId() : 0));
        sb.append(XMLnode.XMLString(tabs + 1, "beurteilungsart", beurteilungsartGlobal != null ? beurteilungsartGlobal.getName() : ""));
        sb.append(XMLnode.XMLString(tabs + 1, "bezeichner", bezeichnerBeurteilungsart));
        sb.append(XMLnode.XMLDate(tabs + 1, "datum", datum));
        sb.append(XMLnode.XMLString(tabs + 1, "note", note));
        sb.append(XMLnode.XMLDouble(tabs + 1, "prozent", prozent));
        sb.append(XMLnode.XMLDouble(tabs + 1, "gewicht", gewicht));
        sb.append(XMLnode.XMLString(tabs + 1, "fragetext", fragetext));
        sb.append(XMLnode.XMLString(tabs + 1, "input", input));
        // Each part writes itself through this same method one tab deeper, so its whole subtree
        // ends up nested inside this element before the closing tag.
        for (Beurteilung s : subBeurteilungen) sb.append(s.toXML(tabs + 1));
        return sb.append(XMLnode.tab(tabs)).append("</beurteilung>\n").toString();
    }
}
