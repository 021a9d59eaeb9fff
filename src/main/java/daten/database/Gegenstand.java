/*
 * A JPA entity for a school subject, with a name of up to 200 characters and a short code of up to
 * 20; both start empty rather than null.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A school subject. */
@Entity
@Getter
@Setter
public class Gegenstand implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @Column(length = 20)
    private String kuerzel = "";

    /**
     * Both lists are inverse sides, mapped by gegenstand on SchuelerGruppe and LehrerKlasse, so
     * adding an entry only here does not store the link.
     */
    @OneToMany(mappedBy = "gegenstand")
    private List<SchuelerGruppe> schuelerGruppen = new ArrayList<>();

    @OneToMany(mappedBy = "gegenstand")
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();
}
