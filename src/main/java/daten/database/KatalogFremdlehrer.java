/*
 * Persistent link row pairing a user with a teacher-class through two many-to-one references; the
 * teacher-class lists these rows in its fremdLehrer collection, which is mapped by the
 * lehrerKlasse field here.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A teacher of another teacher-class who also teaches in it (foreign teacher). */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class KatalogFremdlehrer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private User user;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    /**
     * Sets only the two references; the id stays 0 until the persistence provider generates it on
     * persist.
     */
    public KatalogFremdlehrer(User user, LehrerKlasse lehrerKlasse) {
        this.user = user;
        this.lehrerKlasse = lehrerKlasse;
    }
}
