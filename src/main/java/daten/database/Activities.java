/*
 * A JPA entity for a named folder that belongs to one LehrerKlasse and holds its Activity rows in
 * a stored order.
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import lombok.Getter;
import lombok.Setter;

/** A folder of activities (tests) of a teacher-class, in the order the teacher gave them. */
@Entity
@Getter
@Setter
public class Activities implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 250)
    private String name = "";

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @OneToMany(mappedBy = "parent")
    @OrderColumn
    private List<Activity> activities = new ArrayList<>();
}
