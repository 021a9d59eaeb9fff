package daten.database;

import javax.persistence.ManyToOne;
import java.security.SecureRandom;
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
}
