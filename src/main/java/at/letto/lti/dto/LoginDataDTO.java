package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/** Benutzer und Kurs eines LTI-Logins aus dem LMS. */
@Getter
@Setter
@NoArgsConstructor
public class LoginDataDTO {
    private String username;
    private String vorname;
    private String familienname;
    private String email;
    private String name;
    /** LTI-Rollen, z.B. "instructor" oder die vollständige Rollen-URI */
    private List<String> roles;
    /** "kurs:&lt;id&gt;", "test:&lt;id&gt;", "_self", "_self:&lt;Abteilung&gt;" oder leer */
    private String kursname;
    private String moodlekurs;
    private long moodlekursId;

    /** Voller Name; ohne Angabe aus Vor- und Familienname gebildet. */
    public String getName() {
        if (name != null && !name.isEmpty()) return name;
        String v = vorname == null ? "" : vorname;
        String f = familienname == null ? "" : familienname;
        return (v + " " + f).trim();
    }

    public boolean hasAdminRole() {
        return hasRole("administrator");
    }

    public boolean hasInstructorRole() {
        return hasRole("instructor");
    }

    private boolean hasRole(String role) {
        if (roles == null) return false;
        for (String r : roles) {
            if (r != null && r.toLowerCase().contains(role)) return true;
        }
        return false;
    }
}
