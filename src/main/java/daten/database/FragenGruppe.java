package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/** A group of test questions of which anzahl are drawn for an attempt. */
@Entity
@Getter
@Setter
public class FragenGruppe implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    private Integer anzahl = 1;

    /** Number of the group within its test group. */
    private Integer nr;
}
