package at.letto.beurteilung.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A test (column) of the grade book. */
@Getter
@Setter
public class TestDTO {
    private int idTest;
    private int idActivity;
    private int idLk;
    private double gewicht;
    private double punkte;
    private double punkteSoll;
    private String name;
    private String path;
    private String parentFolder;
    private String mode;
    private String beurteilungsart;
    private Date datum;
    /** The grouping of the test; a test without one (null or 0 from the left join) forms its own group -idTest. */
    private Integer idGruppe;
    private Object gruppenModus;

    public TestDTO(int idTest, int idActivity, Integer idLk, double gewicht, double punkte, String name, String path, String mode,
                   String beurteilungsart, Date datum, Integer idGruppe, Object gruppenModus) {
        this.idTest = idTest;
        this.idActivity = idActivity;
        this.idLk = idLk == null ? 0 : idLk;
        this.gewicht = gewicht;
        this.punkte = punkte;
        this.name = name;
        this.path = path;
        this.mode = mode;
        this.beurteilungsart = beurteilungsart;
        this.datum = datum;
        this.idGruppe = idGruppe != null && idGruppe != 0 ? idGruppe : -idTest;
        this.gruppenModus = gruppenModus;
    }
}
