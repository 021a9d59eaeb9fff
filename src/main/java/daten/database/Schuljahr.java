package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** A school year from von to bis; semester is the first day of the summer semester. */
@Entity
@Getter
@Setter
public class Schuljahr implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 50)
    private String name = "";

    @Temporal(TemporalType.DATE)
    private Date von;

    @Temporal(TemporalType.DATE)
    private Date bis;

    @Temporal(TemporalType.DATE)
    private Date semester;

    @OneToMany(mappedBy = "schuljahr")
    private List<Klasse> klasses = new ArrayList<>();

    /** The school year that contains today, null if there is none. */
    public static Schuljahr current(EntityManager em) {
        return em.createQuery("select sj from Schuljahr sj where sj.von <= :d and sj.bis >= :d", Schuljahr.class)
                .setParameter("d", new Date()).getResultStream().findFirst().orElse(null);
    }
}
