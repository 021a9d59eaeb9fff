package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

import lombok.Getter;
import lombok.Setter;

/** A global kind of assessment (also the mode of a test); testversuchAnlegen: attempts are created for all pupils. */
@Entity
@NamedQuery(name = "BeurteilungsartGlobal.findOnlineTests", query = "SELECT b FROM BeurteilungsartGlobal b WHERE b.online = true ORDER BY b.id")
@Getter
@Setter
public class BeurteilungsartGlobal implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    @Column(length = 200)
    private String name = "";

    private boolean testversuchAnlegen = false;

    /** Attempts a pupil has at an online test of this mode (0: practice without limit). */
    private int erlaubteVersuche = 0;

    /** The mode is an online test. */
    private boolean online = false;
}
