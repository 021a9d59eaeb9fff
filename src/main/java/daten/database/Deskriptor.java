package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** A descriptor of the curriculum of a subject for a school level (jahrgang) and semester. */
@Entity
@Getter
@Setter
public class Deskriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Lob
    private String deskriptor = "";

    private int jahrgang;

    private int semester;

    @ManyToOne
    private Gegenstand gegenstand;
}
