package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * LTI-Einstellungen einer Schule (JSON im Konfigurationseintrag "lti_school_config").
 * Ohne Einstellung wird nichts automatisch angelegt.
 */
@Getter
@Setter
@NoArgsConstructor
public class LTIconfigDTO {
    /** Kennung, über die ein LMS-Benutzer zugeordnet wird: "moodleName", "email" oder "name" */
    private String eindeutigerBezeichner = "moodleName";
    private boolean addTeacherUser;
    private boolean createNewCourse;
    private boolean subscribeCourse;
    private boolean addToCourse;
    private boolean addStudentUser;
    private boolean addStudentsToCourse;
}
