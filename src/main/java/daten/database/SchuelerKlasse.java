/*
 * Joins a User to a Klasse as a JPA entity, with a flag in the column USESCHOOLLICENCE and the
 * list of SchuelerGruppe rows that point at this membership.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.OneToMany;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Membership of a pupil in a class. */
@Entity
@Table(name = "schuelerKlasse")
@Getter
@Setter
public class SchuelerKlasse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Klasse klasse;

    @ManyToOne
    private User user;

    @Column(name = "USESCHOOLLICENCE")
    private boolean useSchoolLicence = false;

    /**
     * Inverse side mapped by SchuelerGruppe.schuelerKlasse: adding a group to this list alone
     * writes nothing, so set the group's schuelerKlasse for the link to be saved.
     */
    @OneToMany(mappedBy = "schuelerKlasse")
    private List<SchuelerGruppe> schuelerGruppen = new ArrayList<>();
}
