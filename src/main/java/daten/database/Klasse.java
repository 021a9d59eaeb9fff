package daten.database;

import at.letto.dto.enums.Semestrierung;
import javax.persistence.ManyToOne;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Column;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A school class with its pupils. */
@Entity
@Getter
@Setter
public class Klasse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @OneToMany(mappedBy = "klasse")
    private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

    @Column(length = 100)
    private String name = "";

    private int jahrgang;

    @Enumerated(EnumType.ORDINAL)
    private Semestrierung semester;

    @ManyToOne
    private Schuljahr schuljahr;

    @ManyToOne
    private Abteilung abteilung;

    @OneToMany(mappedBy = "klasse")
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

    private int schulstufe;

    @Column(length = 100)
    private String lehrplan = "";
}
