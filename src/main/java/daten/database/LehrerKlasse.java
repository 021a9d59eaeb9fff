/*
 * Persistent assignment of one teacher (user) to a class and subject, with a weight and a grade
 * book made of columns and individual assessments. The foreign-teacher list and both grade-book
 * lists are inverse sides mapped by lehrerKlasse, filled from the rows that point here. toXML
 * writes one lehrerklasse element with the teacher-class fields, the class's pupils and the
 * recursive XML of every column and assessment, and adds it as a single string to the caller's
 * vector.
 */
package daten.database;

import javax.persistence.EntityManager;
import java.io.Serializable;
import java.util.Vector;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.eclipse.persistence.annotations.Noncacheable;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import lombok.Getter;
import lombok.Setter;

/** A teacher teaching a class (teacher-class). */
@Entity
@Getter
@Setter
public class LehrerKlasse implements Serializable, XMLsaveable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Klasse klasse;

    @ManyToOne
    private User user;

    @OneToMany(mappedBy = "lehrerKlasse")
    private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<>();

    @ManyToOne
    private Gegenstand gegenstand;

    private double gewichtung = 1.0;

    /** The class-wide assessments (columns) of the grade book; read anew, as the services do not add to it. */
    @OneToMany(mappedBy = "lehrerKlasse")
    @Noncacheable
    private List<KlassenBeurteilung> klassenBeurteilungen = new ArrayList<>();

    /** The individual assessments and the grades of the columns; read anew as above. */
    @OneToMany(mappedBy = "lehrerKlasse")
    @Noncacheable
    private List<Beurteilung> beurteilungen = new ArrayList<>();

    public LehrerKlasse() {
    }

    /**
     * Leaves the weight at 1.0 and all lists empty; the id is set when the row is persisted.
     */
    public LehrerKlasse(User user, Klasse klasse, Gegenstand gegenstand) {
        this.user = user;
        this.klasse = klasse;
        this.gegenstand = gegenstand;
    }

    public static LehrerKlasse find(int id, EntityManager em) {
        return em.find(LehrerKlasse.class, id);
    }

    /** The display name: class and subject. */
    public String getBezeichnung() {
        // A missing class or subject becomes an empty part while the space stays, so a
        // teacher-class without a class yields the subject name with a leading space.
        return (klasse != null ? klasse.getName() : "") + " " + (gegenstand != null ? gegenstand.getName() : "");
    }

    /** The teacher-class as XML: class, subject, teacher, weight, the pupils of the class and its grade book. */
    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        StringBuilder sb = new StringBuilder(XMLnode.tab(tabs) + "<lehrerklasse>\n");
        sb.append(XMLnode.XMLInt(tabs + 1, "id", id));
        sb.append(XMLnode.XMLString(tabs + 1, "klasse", klasse != null ? klasse.getName() : ""));
        sb.append(XMLnode.XMLString(tabs + 1, "gegenstand", gegenstand != null ? gegenstand.getName() : ""));
        sb.append(XMLnode.XMLString(tabs + 1, "lehrer", user != null ? user.getName() : ""));
        sb.append(XMLnode.XMLDouble(tabs + 1, "gewichtung", gewichtung));
        // Pupils come from the class, not from this teacher-class, so every teacher-class of the
        // same class exports the same pupil list; without a class no pupils are written.
        if (klasse != null) for (SchuelerKlasse sk : klasse.getSchuelerKlasses()) {
            User u = sk.getUser();
            sb.append(XMLnode.tab(tabs + 1)).append("<schueler>\n");
            sb.append(XMLnode.XMLString(tabs + 2, "name", u.getName()));
            sb.append(XMLnode.XMLString(tabs + 2, "vorname", u.getVorname()));
            sb.append(XMLnode.XMLString(tabs + 2, "nachname", u.getNachname()));
            sb.append(XMLnode.XMLString(tabs + 2, "sokratesID", u.getSokratesID()));
            sb.append(XMLnode.tab(tabs + 1)).append("</schueler>\n");
        }
        // Columns are written before individual assessments, each column together with its nested
        // parts.
        for (KlassenBeurteilung kb : klassenBeurteilungen) sb.append(kb.toXML(tabs + 1));
        for (Beurteilung b : beurteilungen) sb.append(b.toXML(tabs + 1));
        // The whole element goes into the vector as one entry, not one entry per line.
        xml.add(sb.append(XMLnode.tab(tabs)).append("</lehrerklasse>\n").toString());
    }
}
