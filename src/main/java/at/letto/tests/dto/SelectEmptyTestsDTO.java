package at.letto.tests.dto;

import lombok.Getter;
import lombok.Setter;

/** Test mit der Anzahl der Schüler ohne Testversuch, zur Auswahl beim Anlegen leerer Versuche (aus JPQL). */
@Getter
@Setter
public class SelectEmptyTestsDTO {
    private int idTest;
    private String name;
    private long anzMissing;
    private boolean sel;
    private String beurteilungsart;

    public SelectEmptyTestsDTO(int idTest, String name, Long anzMissing, Boolean sel, String beurteilungsart) {
        this.idTest = idTest;
        this.name = name;
        this.anzMissing = anzMissing == null ? 0 : anzMissing;
        this.sel = sel != null && sel;
        this.beurteilungsart = beurteilungsart;
    }
}
