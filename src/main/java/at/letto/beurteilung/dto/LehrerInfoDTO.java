package at.letto.beurteilung.dto;

import lombok.Getter;
import lombok.Setter;

/** A teacher of the subject in the class, with the share (gewichtung) of his results in the sum. */
@Getter
@Setter
public class LehrerInfoDTO {
    private int iduser;
    private int idLk;
    private String nachname;
    private String vorname;
    private double gewichtung;
    private String colorClass = "";

    public LehrerInfoDTO(int iduser, int idLk, String nachname, String vorname, double gewichtung) {
        this.iduser = iduser;
        this.idLk = idLk;
        this.nachname = nachname;
        this.vorname = vorname;
        this.gewichtung = gewichtung;
    }

    /** "Nachname Vorname", the same form as KlassenInfoDTO.getLehrer(). */
    public String getLehrer() {
        return nachname + " " + vorname;
    }
}
