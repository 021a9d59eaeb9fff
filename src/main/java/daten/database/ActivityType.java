/*
 * A JPA entity naming a kind of activity, with a generated id and a description of at most 100
 * characters that starts empty instead of null.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/** The kind of an activity, e.g. the description "Folder". */
@Entity
@Getter
@Setter
public class ActivityType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 100)
    private String description = "";
}
