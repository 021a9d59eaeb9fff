/*
 * A pupil's assessment cell, either individual or tied to a class-wide column, which may hold
 * sub-assessments named after the parts of its art. mark flags the cell when parts its art marks
 * as enforced ("!") fail or are excused. The schema overload first builds that map from art name
 * to enforced parts out of the scheme.
 */
package at.letto.beurteilung.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import lombok.Getter;
import lombok.Setter;

/** An assessment (cell) of a pupil, individual or in a class-wide column, possibly with sub-assessments. */
@Getter
@Setter
public class BeurteilungDTO {
    private int id;
    private int idLk;
    private int idUser;
    private int idParent;
    private BeurteilungDTO parent;
    private List<BeurteilungDTO> subBeurteilungen = new ArrayList<>();
    private int idKlassenbeurteilung;
    private KlassenBeurteilungDTO klassenbeurteilung;
    private String beurteilungsart = "";
    private String bezeichnerBeurteilungsart = "";
    private Date datum;
    private String note;
    /**
     * Percent 0..100: recalcSum divides it by 100, and mark compares it with 50.
     */
    private double prozent = 0.0;
    /**
     * Overwritten by the column's gewichtung when the cell belongs to a class-wide column.
     */
    private double gewicht = 1.0;
    private String fragetext = "";
    private String input = "";
    private boolean dateOK = true;
    private boolean fehlendeUnterbeurteilung = false;
    private boolean forced = false;
    /** An enforced part of its parent's art. */
    private boolean erzwungen = false;
    private String fremdLehrer;
    private int idFremdLehrer;
    private List<KompetenzBeurteilungsDTO> kompetenzen = new ArrayList<>();
    private int idActivity;
    private String activityName;
    private boolean actVisisible;
    private boolean testAllowed;

    public BeurteilungDTO() {
    }

    public BeurteilungDTO(int id, int idLk, int idUser, Integer idKlassenbeurteilung, String beurteilungsart, String bezeichnerBeurteilungsart,
                          Date datum, String note, Double prozent, double gewicht, String fragetext, String input,
                          Integer idActivity, String activityName, Boolean actVisible) {
        // Delegates with parent id 0, so the cell is top-level. A null column id becomes 0, which
        // marks an individual assessment.
        this(id, 0, beurteilungsart, bezeichnerBeurteilungsart, datum, note, prozent, gewicht, fragetext, input, idActivity, activityName, actVisible);
        this.idLk = idLk;
        this.idUser = idUser;
        this.idKlassenbeurteilung = idKlassenbeurteilung == null ? 0 : idKlassenbeurteilung;
    }

    public BeurteilungDTO(int id, int idParent, String beurteilungsart, String bezeichnerBeurteilungsart, Date datum, String note,
                          Double prozent, double gewicht, String fragetext, String input, Integer idActivity, String activityName, Boolean actVisible) {
        this.id = id;
        this.idParent = idParent;
        this.beurteilungsart = beurteilungsart;
        this.bezeichnerBeurteilungsart = bezeichnerBeurteilungsart;
        this.datum = datum;
        this.note = note;
        // Null boxed values become 0, 0 and false, so the primitive fields are always set.
        this.prozent = prozent == null ? 0.0 : prozent;
        this.gewicht = gewicht;
        this.fragetext = fragetext;
        this.input = input;
        this.idActivity = idActivity == null ? 0 : idActivity;
        this.activityName = activityName;
        this.actVisisible = actVisible != null && actVisible;
    }

    /**
     * Never null, since the field is primitive.
     */
    public Double getProzent() {
        return prozent;
    }

    public void setProzent(double prozent) {
        this.prozent = prozent;
    }

    /**
     * Null is stored as 0.
     */
    public void setProzent(Double prozent) {
        this.prozent = prozent == null ? 0.0 : prozent;
    }

    public void setBeurteilungsart(String beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    /** Sets the art's name only. */
    public void setBeurteilungsart(BeurteilungsartDTO ba) {
        // Leaves bezeichnerBeurteilungsart unchanged; a null art gives an empty name.
        this.beurteilungsart = ba == null ? "" : ba.getName();
    }

    /** The assessment is made by idUser: a further teacher unless he is the class's teacher. */
    public void setFremdlehrer(int idUser, int idKlassenLehrer, String name) {
        // For the class's own teacher both further-teacher fields are cleared: id 0 and name null.
        boolean fremd = idUser != idKlassenLehrer;
        idFremdLehrer = fremd ? idUser : 0;
        fremdLehrer = fremd ? name : null;
    }

    /** The enforced parts of a part list ("!" at start or end), by name. */
    public static List<String> erzwungeneBeurteilung(String subBeurteilungen) {
        if (subBeurteilungen == null) return new ArrayList<>();
        // Splits on ";" or ","; the untrimmed part goes to SubBeurteilung, which yields the name
        // used for matching. Null gives an empty list.
        return Arrays.stream(subBeurteilungen.split("[;,]"))
                .filter(s -> s.trim().startsWith("!") || s.trim().endsWith("!"))
                .map(s -> new SubBeurteilung(s).getName())
                .collect(Collectors.toList());
    }

    /**
     * Marks the enforced sub-assessments of this assessment's art (art name -> enforced part
     * names): fehlendeUnterbeurteilung when one has no grade or less than 50 %, forced when one is
     * excused ("*").
     */
    public void mark(Map<String, List<String>> erzwungen) {
        // Arts without enforced parts leave the cell untouched.
        List<String> namen = erzwungen.get(beurteilungsart);
        if (namen == null) return;
        for (BeurteilungDTO sub : subBeurteilungen) {
            // Sub-assessments are matched to parts by the name SubBeurteilung takes from their
            // question text, with a null text counting as empty.
            String name = new SubBeurteilung(sub.getFragetext() == null ? "" : sub.getFragetext()).getName();
            if (!namen.contains(name)) continue;
            sub.setErzwungen(true);
            // The missing check comes first, so an excused part under 50 % counts as missing, not
            // forced. An empty grade at 50 % or more sets neither flag. Both flags are only set
            // here, never cleared.
            if (sub.getNote() == null || sub.prozent < 50.0) fehlendeUnterbeurteilung = true;
            else if (sub.getNote().startsWith("*")) forced = true;
        }
    }

    public void mark(BeurteilungsconfigDTO schema) {
        // Only arts whose part list contains "!" enter the map; two arts with the same name make
        // toMap throw.
        mark(schema.getBeurteilungsartHash().values().stream()
                .filter(b -> b.getSubBeurteilungen() != null && b.getSubBeurteilungen().contains("!"))
                .collect(Collectors.toMap(BeurteilungsartDTO::getName, b -> erzwungeneBeurteilung(b.getSubBeurteilungen()))));
    }
}
