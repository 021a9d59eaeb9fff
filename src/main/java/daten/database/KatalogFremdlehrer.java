package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** A further teacher who may grade in the grade book of a teacher-class. */
@Entity
@Getter
@Setter
public class KatalogFremdlehrer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private User user;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    public KatalogFremdlehrer() {
    }

    public KatalogFremdlehrer(User user, LehrerKlasse lehrerKlasse) {
        this.user = user;
        this.lehrerKlasse = lehrerKlasse;
    }
}
