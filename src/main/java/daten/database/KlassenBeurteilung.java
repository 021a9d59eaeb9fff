package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import at.letto.IdEntity;
import at.letto.dto.enums.Level;
import lombok.Getter;
import lombok.Setter;

/** A class-wide assessment (a column of the grade book), possibly a part (parent) of another one. */
@Entity
@Getter
@Setter
public class KlassenBeurteilung implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @Column(length = 250)
    private String name = "";

    @Lob
    private String aufgabenstellung = "";

    @ManyToOne
    private BeurteilungsartGlobal beurteilungsartGlobal;

    @Column(length = 250)
    private String bezeichnerBeurteilungsart = "";

    private double gewicht = 1.0;

    @Temporal(TemporalType.TIMESTAMP)
    private Date datum;

    @ManyToOne
    private Kompetenz selKompetenz;

    @Enumerated(EnumType.ORDINAL)
    private Level selectedLevel;

    private boolean showDateBeurteilung = false;

    private boolean testAllowed = false;

    @ManyToOne
    private User fremdLehrer;

    @ManyToOne
    private Activity activity;

    @ManyToOne
    private KlassenBeurteilung parent;
}
