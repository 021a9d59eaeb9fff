/*
 * Immutable test detail row that ties the points of its answer to the question's maximum, the
 * attempt, the user and the test.
 */
package at.letto.kompetenzen.dto;

import lombok.Getter;

/** A test detail with the points of its latest answer and the question's maximum. */
@Getter
public class TestDetailInfoDto {
    private final int idTestDetail;
    private final int idVersuch;
    private final int idUser;
    private final int idTest;
    private final double answerPoints;
    private final double maxPoints;
    private final int idAnswer;

    public TestDetailInfoDto(int idTestDetail, int idVersuch, int idUser, int idTest, Double answerPoints, double maxPoints, Integer idAnswer) {
        this.idTestDetail = idTestDetail;
        this.idVersuch = idVersuch;
        this.idUser = idUser;
        this.idTest = idTest;
        // Null answer points and a null answer id are both stored as 0. maxPoints is primitive and
        // must always be given.
        this.answerPoints = answerPoints == null ? 0 : answerPoints;
        this.maxPoints = maxPoints;
        this.idAnswer = idAnswer == null ? 0 : idAnswer;
    }
}
