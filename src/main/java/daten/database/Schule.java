/*
 * Holds a school's master data as a JPA entity with its Abteilung, GlobalConfig and SchulTyp
 * links, and its identity follows the database id. The named query Schule.findAll lists all
 * schools sorted by name, and find loads one school by id through the EntityManager it is given.
 */
package daten.database;

import javax.persistence.ManyToMany;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.EntityManager;
import java.util.List;
import java.util.ArrayList;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A school using the program. */
@Entity
@NamedQuery(name = "Schule.findAll", query = "SELECT s FROM Schule s ORDER BY s.name")
@Getter
@Setter
public class Schule implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @OneToMany(mappedBy = "schule")
    private List<Abteilung> abteilungs = new ArrayList<>();

    private String email = "";

    private String ansprechpartner = "";

    private String direktor = "";

    private String telefon = "";

    private String schulkennzahl = "";

    /** Address of the program for this school. */
    private String web = "";

    @Lob
    private String info = "";

    /**
     * Owning side of the many-to-many with SchulTyp.schulen, so changes to the school types are
     * saved from this list.
     */
    @ManyToMany
    private List<SchulTyp> schulTypen = new ArrayList<>();

    public static Schule find(int id, EntityManager em) {
        return em.find(Schule.class, id);
    }

    /** Same row of the database (an unsaved school only equals itself). */
    @Override
    public boolean equals(Object o) {
        // An id of 0 means not yet saved, so two different unsaved objects are never equal.
        return this == o || (o instanceof Schule && id != 0 && ((Schule) o).id == id);
    }

    @Override
    public int hashCode() {
        // Unsaved schools hash by identity to match equals; the hash changes once an id is
        // assigned, so an unsaved school kept in a hash set is not found there after persisting.
        return id != 0 ? id : System.identityHashCode(this);
    }

    @OneToMany(mappedBy = "schule")
    private List<GlobalConfig> globalConfigs = new ArrayList<>();
}
