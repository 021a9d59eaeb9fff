/*
 * Persistent link of a subquestion to a competence at a Level, normally built with all three
 * values through the three-argument constructor; the no-argument constructor serves the
 * persistence provider.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import at.letto.dto.enums.Level;
import lombok.Getter;
import lombok.Setter;

/** Link of a subquestion to a competence at a level. */
@Entity
public class KompetenzSubquestion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id;

    @ManyToOne
    @Getter
    @Setter
    private SubQuestion subQuestion;

    /**
     * Package-private with only a hand-written getter, so code outside this package can read the
     * competence but not replace it.
     */
    @ManyToOne
    Kompetenz kompetenz;

    @Enumerated(EnumType.ORDINAL)
    @Getter
    @Setter
    private Level level;

    public KompetenzSubquestion() {
    }

    public KompetenzSubquestion(SubQuestion subQuestion, Kompetenz kompetenz, Level level) {
        this.subQuestion = subQuestion;
        this.kompetenz = kompetenz;
        this.level = level;
    }

    public Kompetenz getKompetenz() {
        return kompetenz;
    }
}
