package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A type of school (e.g. HTL, AHS); a school can have several. The types come from sql/dbChanges.sql. */
@Entity
@Table(name = "schulTyp")
@Getter
@Setter
@NamedQuery(name = "SchulTyp.findAll", query = "SELECT t FROM SchulTyp t")
public class SchulTyp implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private String name = "";

    @ManyToMany(mappedBy = "schulTypen")
    private List<Schule> schulen = new ArrayList<>();

    /** Same row of the database; the lists compared come from different loads. */
    @Override
    public boolean equals(Object o) {
        return o instanceof SchulTyp && ((SchulTyp) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
