package letto.login;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

import daten.database.User;
import letto.moodle;

/** Choice of the user of a lower role to act as (role change of a teacher, admin or global admin). */
public class ChangeRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Login.UserModes role;
    private final List<User> users;
    private User curUser;

    public ChangeRole(EntityManager em, Login.UserModes role, Login login, moodle m) {
        this.role = role;
        String attr = switch (role) {
            case Global -> "isGlobal";
            case Admin -> "isAdmin";
            case Lehrer -> "isTeacher";
            default -> "isStudent";
        };
        users = em.createQuery("select u from User u where u." + attr + " = true and u.schule = :schule order by u.name", User.class)
                .setParameter("schule", login.getSchule()).getResultList();
    }

    public Login.UserModes getRole() {
        return role;
    }

    public List<User> getUsers() {
        return users;
    }

    public User getCurUser() {
        return curUser;
    }

    /** Chooses the user by id from the list. */
    public void setCurUserId(int id) {
        curUser = users.stream().filter(u -> u.getId() == id).findFirst().orElse(null);
    }

    public int getCurUserId() {
        return curUser != null ? curUser.getId() : 0;
    }
}
