package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A teacher teaching a class (teacher-class). */
@Entity
@Getter
@Setter
public class LehrerKlasse implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private Klasse klasse;

    @ManyToOne
    private User user;

    @OneToMany(mappedBy = "lehrerKlasse")
    private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<>();
}
