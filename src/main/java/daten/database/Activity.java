package daten.database;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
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

    @OneToOne
    private Test test;

    private boolean visible = true;

    @Column(length = 1000)
    private String path = "";

    @ManyToOne
    private ActivityType activityType;

    /** The teacher-class of idLk (same column, read only). */
    @ManyToOne
    @JoinColumn(name = "IDLK", insertable = false, updatable = false)
    private LehrerKlasse lehrerKlasse;
}
