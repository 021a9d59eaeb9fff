/*
 * Persistent school class with its name, department, school year, level and curriculum; the pupil
 * and teacher-class link rows point to it, and it lists them through mappedBy collections.
 * Equality and hash follow the generated id, so instances work in sets once stored.
 */
package daten.database;

import at.letto.dto.enums.Semestrierung;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A school class with its pupils. */
@Entity
@Getter
@Setter
public class Klasse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @OneToMany(mappedBy = "klasse")
    private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

    @Column(length = 200)
    private String name = "";

    /** Id of the course in the learning platform (LTI), 0 when none. */
    private long idKursLti;

    @ManyToOne
    private Abteilung abteilung;

    @OneToMany(mappedBy = "klasse")
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

    /** Same row of the database (an unsaved class only equals itself). */
    @Override
    public boolean equals(Object o) {
        // An id of 0 means not yet persisted, so two unsaved classes never compare equal even
        // though both ids are 0.
        return this == o || (o instanceof Klasse && id != 0 && ((Klasse) o).id == id);
    }

    @Override
    public int hashCode() {
        // Matches equals; an unsaved instance's hash switches from identity hash to the id once
        // persisting assigns one.
        return id != 0 ? id : System.identityHashCode(this);
    }

    public static Klasse find(long id, EntityManager em) {
        // The key is an int, so the long argument is cast down before the lookup; em.find returns
        // null when no row has that id.
        return em.find(Klasse.class, (int) id);
    }

    private int jahrgang;

    @Enumerated(EnumType.ORDINAL)
    private Semestrierung semester;

    @ManyToOne
    private Schuljahr schuljahr;

    private int schulstufe;

    @Column(length = 100)
    private String lehrplan = "";
}
