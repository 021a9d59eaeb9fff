package daten.database;

import lombok.Setter;
import lombok.Getter;
import at.letto.IdEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import javax.persistence.TemporalType;
import javax.persistence.Temporal;
import javax.persistence.Lob;
import javax.persistence.Column;
import javax.persistence.CascadeType;
import javax.persistence.OneToMany;
import javax.persistence.ManyToOne;
import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** An assessment of a pupil in the grade book. */
@Entity
@Getter
@Setter
public class Beurteilung implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @ManyToOne
    private User user;

    @ManyToOne
    private KlassenBeurteilung klassenBeurteilung;

    @ManyToOne
    private BeurteilungsartGlobal beurteilungsartGlobal;

    @Column(length = 250)
    private String bezeichnerBeurteilungsart = "";

    @Temporal(TemporalType.TIMESTAMP)
    private Date datum;

    @Column(length = 20)
    private String note;

    private double prozent = 0;

    private double gewicht = 1.0;

    @Lob
    private String fragetext = "";

    @Column(length = 100)
    private String input = "";

    @ManyToOne
    private Activity activity;

    @ManyToOne
    private Beurteilung parent;

    @ManyToOne
    private User fremdLehrer;

    @OneToMany(mappedBy = "beurteilung", cascade = {CascadeType.ALL}, orphanRemoval = true)
    private List<KompetenzBeurteilung> kompetenzenLink = new ArrayList<>();
}
