package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/** A global kind of assessment (also the mode of a test); testversuchAnlegen: attempts are created for all pupils. */
@Entity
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
}
