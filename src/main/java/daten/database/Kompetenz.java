/*
 * Persistent competence in table kompetenz, identified by its generated id and linked to
 * curriculum contents through lehrinhalte, whose join table is owned by Lehrinhalt.kompetenzen.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.ManyToMany;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A competence that questions and assessments refer to. */
@Entity
@Table(name = "kompetenz")
@Getter
@Setter
public class Kompetenz implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(name = "kompetenz", length = 250)
    private String kompetenz = "";

    /** Equal when both are stored with the same id, an unsaved one only to itself. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Kompetenz)) return false;
        Kompetenz k = (Kompetenz) o;
        // An id of 0 means unsaved, so two different unsaved competences with the same text stay
        // unequal.
        return id != 0 && id == k.id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; an unsaved instance's hash switches from identity hash to id
        // after persisting.
        return id != 0 ? id : System.identityHashCode(this);
    }

    @ManyToMany(mappedBy = "kompetenzen")
    private List<Lehrinhalt> lehrinhalte = new ArrayList<>();
}
