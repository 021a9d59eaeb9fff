package letto.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import daten.database.User;

/** Application-wide register of the logged-in sessions: session id to user id. */
public class SessionManagement {

    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    /** Registers the session of a user who has just logged in (neuAnmeldung: login from outside, e.g. LTI). */
    public void addUserSession(User user, HttpSession session, boolean neuAnmeldung) {
        if (user == null || session == null) return;
        sessions.put(session.getId(), user.getId());
    }
}
