/*
 * Maps the named group (up to 100 characters) that a SchuelerKlasse membership has in a
 * Gegenstand. It is the owning side of SchuelerKlasse.schuelerGruppen, so the link is stored
 * through the schuelerKlasse field here.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import at.letto.IdEntity;
import lombok.Getter;
import lombok.Setter;

/** The group a pupil of a class belongs to in one subject. */
@Entity
@Getter
@Setter
public class SchuelerGruppe implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 100)
    private String gruppenName = "";

    @ManyToOne
    private Gegenstand gegenstand;

    @ManyToOne
    private SchuelerKlasse schuelerKlasse;
}
