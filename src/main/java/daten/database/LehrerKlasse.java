package daten.database;

import javax.persistence.EntityManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A teacher teaching a class (teacher-class). */
@Entity
@Getter
@Setter
public class LehrerKlasse implements Serializable {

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

    public LehrerKlasse() {
    }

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
        return (klasse != null ? klasse.getName() : "") + " " + (gegenstand != null ? gegenstand.getName() : "");
    }
}
