package daten.database;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.EntityManager;
import javax.persistence.OneToMany;
import javax.persistence.ManyToOne;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import at.letto.globalinterfaces.LettoUser;
import lombok.Getter;
import lombok.Setter;

/** A user (teacher, pupil or administrator). */
@Entity
@Getter
@Setter
public class User implements LettoUser, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    /** Equal when both are stored with the same id, an unsaved one only to itself. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User u = (User) o;
        return id != 0 && id == u.id;
    }

    @Override
    public int hashCode() {
        return id != 0 ? id : System.identityHashCode(this);
    }

    @Column(length = 200)
    private String vorname = "";

    @Column(length = 200)
    private String nachname = "";

    @Column(length = 100)
    private String sokratesID = "";

    @ManyToOne
    private Schule schule;

    @OneToMany(mappedBy = "user")
    private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

    @OneToMany(mappedBy = "user")
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

    public String getFullName() {
        return (vorname + " " + nachname).trim();
    }

    public static User findUser(int id, EntityManager em) {
        return em.find(User.class, id);
    }
}
