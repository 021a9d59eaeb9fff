/*
 * A class-wide column of the grade book whose sub-columns mirror the parts of its assessment art
 * by position, and whose cells are the pupils' BeurteilungDTOs.
 * setBeurteilungsart(BeurteilungsartDTO) keeps the sub-columns in line with the art. It refuses
 * changes that would rename or drop a sub-column linked to an online test.
 */
package at.letto.beurteilung.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.dto.enums.Level;
import at.letto.kompetenzen.dto.KompetenzDTO;
import lombok.Getter;
import lombok.Setter;

/** A class-wide assessment (column of the grade book) with its sub-columns (in the order of the art's parts) and cells. */
@Getter
@Setter
public class KlassenBeurteilungDTO {
    private int id;
    private int idLk;
    private int idParent;
    private KlassenBeurteilungDTO parent;
    private List<KlassenBeurteilungDTO> subKlassenbeurteilungen = new ArrayList<>();
    private List<BeurteilungDTO> beurteilungen = new ArrayList<>();
    private String name = "";
    private String aufgabenstellung = "";
    private String beurteilungsart = "";
    private String bezeichnerBeurteilungsart = "";
    /**
     * Weight of the column in a teacher's sum; AlleBeurteilungenDTO copies it onto every cell. For
     * a sub-column it is the part's factor.
     */
    private double gewichtung = 1.0;
    private Date datum;
    private int idKompetenz;
    /** The name of the selected competence. */
    private String kompetenzen;
    private Level level;
    private boolean showDateBeurteilung;
    private boolean testAllowed;
    private int idFremdlehrer;
    private int idActivity;
    private String activityName;
    private boolean actVisisible;
    /** Grades to import, separated by ";", "," or blanks, in the order of the pupils. */
    private String importNoten = "";

    public KlassenBeurteilungDTO() {
    }

    public KlassenBeurteilungDTO(int id, int idLk, String name, String aufgabenstellung, String beurteilungsart, String bezeichnerBeurteilungsart,
                                 double gewicht, Date datum, Integer idKompetenz, Level selectedLevel, boolean showDateBeurteilung,
                                 boolean testAllowed, Integer idFremdlehrer, Integer idActivity, String activityName, Boolean actVisible) {
        // Delegates with parent id 0, so the column is top-level. Null ids become 0, meaning no
        // competence, further teacher or activity.
        this(id, 0, name, gewicht, testAllowed, idActivity, activityName, actVisible);
        this.idLk = idLk;
        this.aufgabenstellung = aufgabenstellung;
        this.beurteilungsart = beurteilungsart;
        this.bezeichnerBeurteilungsart = bezeichnerBeurteilungsart;
        this.datum = datum;
        this.idKompetenz = idKompetenz == null ? 0 : idKompetenz;
        this.level = selectedLevel;
        this.showDateBeurteilung = showDateBeurteilung;
        this.idFremdlehrer = idFremdlehrer == null ? 0 : idFremdlehrer;
    }

    public KlassenBeurteilungDTO(int id, int idParent, String name, double gewicht, boolean testAllowed, Integer idActivity,
                                 String activityName, Boolean actVisible) {
        this.id = id;
        this.idParent = idParent;
        this.name = name;
        this.gewichtung = gewicht;
        this.testAllowed = testAllowed;
        this.idActivity = idActivity == null ? 0 : idActivity;
        this.activityName = activityName;
        this.actVisisible = actVisible != null && actVisible;
    }

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    /**
     * Takes the art and lines up the sub-columns with its parts (one per part, name and weight of
     * the part, tests allowed for "*"). Returns "" or, when a sub-column with an online test would
     * be changed or dropped, the message and changes nothing.
     */
    public String setBeurteilungsart(BeurteilungsartDTO ba) {
        if (ba == null) return "Keine Beurteilungsart gewählt!";
        String text = ba.getSubBeurteilungen() == null ? "" : ba.getSubBeurteilungen().trim();
        // Parts are split on ";" or ","; a missing or blank list gives none, which removes every
        // sub-column.
        String[] parts = text.isEmpty() ? new String[0] : text.split("[;,]");
        // Checks every sub-column before anything changes, so a refused call leaves the art and
        // sub-columns as they were. Example: with sub-columns A, B, C and parts "A;X", B would be
        // renamed and C dropped, so the call refuses if B or C has an online test.
        for (int i = 0; i < subKlassenbeurteilungen.size(); i++) {
            KlassenBeurteilungDTO sub = subKlassenbeurteilungen.get(i);
            if (sub.getIdActivity() > 0 && (i >= parts.length || !new SubBeurteilung(parts[i]).getName().equals(sub.getName())))
                return "Die Teilbeurteilung " + sub.getName() + " ist mit einem Online-Test verbunden und kann nicht geändert werden!";
        }
        beurteilungsart = ba.getName();
        bezeichnerBeurteilungsart = ba.getBezeichnung();
        for (int i = 0; i < parts.length; i++) {
            SubBeurteilung sb = new SubBeurteilung(parts[i]);
            KlassenBeurteilungDTO sub;
            // Sub-columns are reused by position and keep their id and cells under the new name.
            if (i < subKlassenbeurteilungen.size()) {
                sub = subKlassenbeurteilungen.get(i);
            } else {
                // A new sub-column links to this column by object and by id. For an unsaved column
                // the id is 0, but the parent object alone keeps it from counting as top-level in
                // AlleBeurteilungenDTO.
                sub = new KlassenBeurteilungDTO();
                sub.setParent(this);
                sub.setIdParent(id);
                subKlassenbeurteilungen.add(sub);
            }
            sub.setName(sb.getName());
            sub.setGewichtung(sb.getFaktor());
            // Tests are allowed for a part whose raw text contains "*".
            sub.setTestAllowed(parts[i].contains("*"));
        }
        // Sub-columns beyond the part count are dropped from the end.
        while (subKlassenbeurteilungen.size() > parts.length)
            subKlassenbeurteilungen.remove(subKlassenbeurteilungen.size() - 1);
        return "";
    }

    /** The column is made by idUser: a further teacher unless he is the class's teacher. */
    public void setFremdlehrer(int idUser, int idKlassenLehrer) {
        // For the class's own teacher the id is 0.
        idFremdlehrer = idUser != idKlassenLehrer ? idUser : 0;
    }

    public void setKompetenzDTO(KompetenzDTO k) {
        // Null clears both the competence id and its name.
        idKompetenz = k == null ? 0 : k.getIdThema();
        kompetenzen = k == null ? null : k.getThema();
    }
}
