/*
 * A JPA entity holding one user's own value for a named configuration entry, together with the
 * ConfigTyp of that value, so it can be read through ConfigData in the same way as a global entry.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import at.letto.dto.enums.ConfigTyp;
import lombok.Getter;
import lombok.Setter;

/** A user's own value of a configuration entry, overriding the school's. */
@Entity
@NamedQueries({
        // Returns all entries of one user, and the :user parameter takes a User entity.
        @NamedQuery(name = "ConfigUser.find", query = "SELECT c FROM ConfigUser c WHERE c.user = :user")
})
@Getter
@Setter
public class ConfigUser implements ConfigData, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @Lob
    private String text = "";

    // The type is stored by its ordinal, so reordering the constants of ConfigTyp would change how
    // stored rows are read.
    @Enumerated(EnumType.ORDINAL)
    private ConfigTyp typ;

    @ManyToOne
    private User user;
}
