package at.letto.beurteilung.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import at.letto.dto.enums.Semestrierung;
import lombok.Getter;
import lombok.Setter;

/** Class, subject, teacher and school year of a teacher-class, with all teachers of the subject in the class. */
@Getter
@Setter
public class KlassenInfoDTO {
    private int idLk;
    private String klasse;
    private int jahrgang;
    private String gegenstand;
    private String vorname;
    private String nachname;
    private String schuljahr;
    private Date von;
    private Date bis;
    /** First day of the summer semester. */
    private Date semester;
    private Semestrierung semestrierung;
    private String lizenz;
    private List<LehrerInfoDTO> unterrichtendeLehrer = new ArrayList<>();

    public KlassenInfoDTO(int idLk, String klasse, int jahrgang, String gegenstand, String vorname, String nachname, String schuljahr,
                          Date von, Date bis, Date semester, Semestrierung semestrierung, String lizenz) {
        this.idLk = idLk;
        this.klasse = klasse;
        this.jahrgang = jahrgang;
        this.gegenstand = gegenstand;
        this.vorname = vorname;
        this.nachname = nachname;
        this.schuljahr = schuljahr;
        this.von = von;
        this.bis = bis;
        this.semester = semester;
        this.semestrierung = semestrierung;
        this.lizenz = lizenz;
    }

    /** "Nachname Vorname" of the class's teacher, the same form as LehrerInfoDTO.getLehrer(). */
    public String getLehrer() {
        return nachname + " " + vorname;
    }

    /** d lies in the school year. */
    public boolean fitsDate(Date d) {
        return fitsDate(d, Semestrierung.GanzesJahr);
    }

    /** d lies in the winter [von, semester] or summer [semester, bis] semester, else in the school year; a missing date or bound does not limit. */
    public boolean fitsDate(Date d, Semestrierung sem) {
        if (d == null) return true;
        Date a = von, b = bis;
        if (sem == Semestrierung.Wintersemester) b = semester;
        else if (sem == Semestrierung.Sommersemester) a = semester;
        return (a == null || !d.before(a)) && (b == null || !d.after(b));
    }
}
