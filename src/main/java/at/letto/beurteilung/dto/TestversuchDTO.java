package at.letto.beurteilung.dto;

import java.util.Date;

import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import lombok.Getter;
import lombok.Setter;

/** An attempt of a pupil at a test; idMainTest is the test of the group it counts for. */
@Getter
@Setter
public class TestversuchDTO {
    private int id;
    private int idUser;
    private int idTest;
    private int idMainTest;
    private int idLk;
    private boolean finished;
    private Date testDatum;
    private double punkteIst;
    private double punkteSoll;
    private Date startdatum;
    private double gewichtung;
    private String name;
    private String path;
    private int idMode;
    private String beurteilungsart;
    private TestDTO test;
    private String note;

    public TestversuchDTO(int id, int idUser, int idTest, boolean finished, Date testDatum, double punkteIst, double punkteSoll,
                          Date startdatum, double gewichtung, String name, String path, int idMode, String beurteilungsart) {
        this.id = id;
        this.idUser = idUser;
        this.idTest = idTest;
        this.finished = finished;
        this.testDatum = testDatum;
        this.punkteIst = punkteIst;
        this.punkteSoll = punkteSoll;
        this.startdatum = startdatum;
        this.gewichtung = gewichtung;
        this.name = name;
        this.path = path;
        this.idMode = idMode;
        this.beurteilungsart = beurteilungsart;
    }

    /** The reached share 0..1: punkteIst of the attempt's punkteSoll, or of the test's when that is 0; null when neither is known. */
    public Double getAnteil() {
        double soll = punkteSoll > 0 ? punkteSoll : test != null ? test.getPunkteSoll() : 0;
        return soll > 0 ? punkteIst / soll : null;
    }

    /** The grade of the attempt in the scale of its test's art, "" when it cannot be given. */
    public String getNoteTestVersuch(BeurteilungsconfigDTO schema) {
        Double anteil = getAnteil();
        BeurteilungsartDTO ba = schema == null ? null : schema.getBeurteilungsartHash().get(beurteilungsart);
        if (anteil == null || ba == null) return "";
        return ba.getSymbol(anteil * 100);
    }
}
