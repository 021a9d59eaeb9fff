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

    /** BCrypt hash of the password. */
    private String password;

    /** Licence key of an extern (individually licensed) user. */
    @Lob
    private String licence = "";

    private boolean extern = false;
    private boolean disabled = false;

    private Boolean isTeacher = false;
    private Boolean isGlobal = false;
    private Boolean isStudent = false;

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

    /** MD5 hash of the password. */
    private String passwort = "";

    /** MD5 hash of a temporary password the user must replace at the first login. */
    private String tempPasswort = "";

    private String svnPasswort = "";

    @ManyToOne
    private Schule schule;

    private boolean isAdmin;

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /** A new random password of 10 letters and digits. */
    public static String createPassword() {
        String z = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(z.charAt(r.nextInt(z.length())));
        return sb.toString();
    }

    public String getFullName() {
        return (vorname + " " + nachname).trim();
    }
}
