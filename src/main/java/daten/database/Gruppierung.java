package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** Groups tests that belong together; every test has one. */
@Entity
@Getter
@Setter
public class Gruppierung implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @OneToMany(mappedBy = "gruppierung")
    private List<Test> tests = new ArrayList<>();

    /** How the tests of the grouping count in the grade book. */
    private int gruppenModus;
}
