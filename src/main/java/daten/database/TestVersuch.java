package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A pupil's attempt at a test, in one group of the test. */
@Entity
@Getter
@Setter
public class TestVersuch implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Test test;

    @ManyToOne
    private User user;

    @ManyToOne
    private TestGruppe gruppe;

    @OneToMany(mappedBy = "testVersuch", orphanRemoval = true, cascade = {CascadeType.ALL})
    private List<TestDetail> testDetails = new ArrayList<>();

    /** The attempt counts for the question catalogue. */
    private boolean usedForKatalog;
}
