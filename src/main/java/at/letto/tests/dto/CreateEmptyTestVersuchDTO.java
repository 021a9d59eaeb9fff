package at.letto.tests.dto;

import lombok.Getter;

/** Test und Schüler, für die ein leerer Testversuch angelegt werden soll (aus JPQL). */
@Getter
public class CreateEmptyTestVersuchDTO {
    private final int idTest;
    private final int idUser;

    public CreateEmptyTestVersuchDTO(int idTest, int idUser) {
        this.idTest = idTest;
        this.idUser = idUser;
    }
}
