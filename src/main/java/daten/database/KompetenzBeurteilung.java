/*
 * Persistent link row joining one assessment to one competence with the level reached; an
 * assessment can carry several such rows.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import at.letto.IdEntity;
import at.letto.dto.enums.Level;
import lombok.Getter;
import lombok.Setter;

/** Link of an assessment to a competence with the level reached. */
@Entity
@Getter
@Setter
public class KompetenzBeurteilung implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Beurteilung beurteilung;

    @ManyToOne
    private Kompetenz kompetenz;

    /**
     * Stored as the enum's ordinal, so reordering the Level constants changes the meaning of
     * stored rows.
     */
    @Enumerated(EnumType.ORDINAL)
    private Level level;
}
