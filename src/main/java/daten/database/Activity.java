package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;

/** An activity of a teacher-class (idLk), e.g. a test. */
@Entity
@Getter
@Setter
public class Activity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 250)
    private String name = "";

    private Integer idLk;

    /** The teacher-class of idLk (read-only mapping of the same column). */
    @ManyToOne
    @JoinColumn(name = "IDLK", insertable = false, updatable = false)
    private LehrerKlasse lehrerKlasse;

    /** Visible for the pupils. */
    private boolean visible;

    @OneToOne
    private Test test;

    public static Activity find(long id, EntityManager em) {
        return em.find(Activity.class, (int) id);
    }

    /** Sets the folder: activities have no sub-folders here, so every one lies in the root "/". */
    public void definePath() {
        path = "/";
    }

    /** Folder of the activity in its teacher-class. */
    @Column(length = 1000)
    private String path = "";

    @ManyToOne
    private ActivityType activityType;

    /** The folder of the activity; its list keeps the order of the activities. */
    @ManyToOne
    private Activities parent;

    @Override
    public String toString() {
        return name;
    }
}
