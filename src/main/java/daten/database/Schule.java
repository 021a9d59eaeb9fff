package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

/** A school using the program. */
@Entity
@Getter
@Setter
public class Schule implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    @OneToMany(mappedBy = "schule")
    private List<Abteilung> abteilungs = new ArrayList<>();

    @OneToMany(mappedBy = "schule")
    private List<GlobalConfig> globalConfigs = new ArrayList<>();
}
