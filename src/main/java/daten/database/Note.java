/*
 * Maps one grade record as a JPA entity that links a LehrerKlasse and a User, with a grade text of
 * at most 20 characters, a mahnung flag and the semester. The two many-to-many lists are kept in
 * their own named join tables, NOTE_NEGATIVERLEHRINHALT and NOTE_NEGATIVEDESKRIPTOREN.
 */
package daten.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import at.letto.IdEntity;
import at.letto.dto.enums.Semestrierung;
import lombok.Getter;
import lombok.Setter;

/** The semester grade of a pupil in a teacher-class, with the Lehrinhalte and descriptors a fail rests on. */
@Entity
@Getter
@Setter
public class Note implements IdEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private LehrerKlasse lehrerKlasse;

    @ManyToOne
    private User user;

    @Column(length = 20)
    private String note = "";

    private boolean mahnung = false;

    /**
     * Stored by ordinal, so reordering or inserting constants in Semestrierung changes the meaning
     * of rows that are already saved.
     */
    @Enumerated(EnumType.ORDINAL)
    private Semestrierung semester;

    @ManyToMany
    @JoinTable(name = "NOTE_NEGATIVERLEHRINHALT")
    private List<Lehrinhalt> negativerLehrinhalt = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "NOTE_NEGATIVEDESKRIPTOREN")
    private List<Deskriptor> negativeDeskriptoren = new ArrayList<>();
}
