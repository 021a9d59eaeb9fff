package daten.database;

import javax.persistence.Column;
import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** The kind of assessment of a test, referring to a global kind of assessment. */
@Entity
@Getter
@Setter
public class Beurteilungsart implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private BeurteilungsartGlobal beurteilungsart;

    /** The school whose grading scheme holds this art. */
    @ManyToOne
    private Schule schule;

    @Column(length = 250)
    private String bezeichnung = "";

    /** Parts, separated by "," or ";": "!" at start or end = enforced, "*" = tests allowed, "(f)" = weight f. */
    @Column(length = 1000)
    private String subBeurteilungen = "";

    @Column(length = 100)
    private String beurtGruppe = "";

    /** The grade scale "symbol:lowest percent;...", e.g. "1:87.5;2:75;3:62.5;4:50;5:0". */
    @Column(length = 1000)
    private String bewertungen = "";
}
