package daten.database;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.ENCRYPT;
import lombok.Getter;
import lombok.Setter;

/** A user (teacher, pupil or administrator). */
@Entity
@NamedQuery(name = "User.findAnz", query = "select count(u) from User u")
@Getter
@Setter
public class User implements LettoUser, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @Column(length = 200)
    private String name = "";

    private String vorname = "";
    private String nachname = "";
    private String email = "";
    private String sokratesID = "";

    /** Login name in the directory (Active Directory / LDAP), if it differs from name. */
    private String activeDirectoryName = "";

    /** MD5 (hex) of the password. */
    private String passwort = "";

    /** MD5 (hex) of a temporary password, "" when there is none. */
    private String tempPasswort = "";

    /** BCrypt hash of the password. */
    private String password;

    private String svnPasswort = "";

    /** Licence key of an extern (individually licensed) user. */
    @Lob
    private String licence = "";

    private boolean extern = false;
    private boolean disabled = false;

    private Boolean isTeacher = false;
    private Boolean isAdmin = false;
    private Boolean isGlobal = false;
    private Boolean isStudent = false;

    @ManyToOne
    private Schule schule;

    @OneToMany(mappedBy = "user")
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

    @OneToMany(mappedBy = "user")
    private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

    public boolean checkPasswort(String plain) {
        return ENCRYPT.md5(plain).equals(passwort);
    }

    /** The user of the school whose directory login name is name, else null. */
    public static User findADUser(String name, Schule schule, EntityManager em) {
        if (name == null || name.isEmpty()) return null;
        return em.createQuery("select u from User u where u.activeDirectoryName = :name and u.schule = :schule", User.class)
                .setParameter("name", name).setParameter("schule", schule).getResultList().stream().findFirst().orElse(null);
    }

    /** The user of the school with this name, else null. */
    public static User findUser(String name, Schule schule, EntityManager em) {
        return em.createQuery("select u from User u where u.name = :name and u.schule = :schule", User.class)
                .setParameter("name", name).setParameter("schule", schule).getResultList().stream().findFirst().orElse(null);
    }

    public static User findUser(int id, EntityManager em) {
        return em.find(User.class, id);
    }

    /** A new random password of 12 letters and digits. */
    public static String createPassword() {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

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

    public String getFullName() {
        return (vorname + " " + nachname).trim();
    }
}
