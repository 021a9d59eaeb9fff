/*
 * A JPA entity for a school department, with a generated int id, a short name of at most 50
 * characters that starts empty rather than null, and a many-to-one link to its Schule.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** A department of a school, known by its short name. */
@Entity
@Getter
@Setter
public class Abteilung implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 50)
    private String kurzBezeichnung = "";

    @ManyToOne
    private Schule schule;
}
