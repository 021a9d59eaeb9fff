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
import javax.persistence.OrderColumn;

import lombok.Getter;
import lombok.Setter;

/** A group of a test with its questions. */
@Entity
@Getter
@Setter
public class TestGruppe implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Test test;

    @OneToMany(mappedBy = "testGruppe", orphanRemoval = true, cascade = {CascadeType.ALL})
    @OrderColumn
    private List<TestFrage> testFragen = new ArrayList<>();
}
