/*
 * A JPA entity recording one error reported on a question, with a generated long id and a
 * many-to-one link to the Question it concerns.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/** An error reported on a question. */
@Entity
public class ErrorQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    @ManyToOne
    private Question question;
}
