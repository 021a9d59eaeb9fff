/*
 * Immutable points of one question of a pupil's test in one competence, in the form the repository
 * returns from loadDetailedQuestionInfo.
 */
package at.letto.kompetenzen.dto;

import lombok.Getter;

/** Points of one question (test detail) of a pupil in one competence. */
@Getter
public class QuestionKompetenzenInfoDTO {
    private final String questionName;
    private final long idQuestion;
    private final String activityName;
    private final String kompetenz;
    private final int idTestDetail;
    private final double soll;
    private final double ist;

    public QuestionKompetenzenInfoDTO(String questionName, long idQuestion, String activityName, String kompetenz,
                                      int idTestDetail, Double soll, Double ist) {
        this.questionName = questionName;
        this.idQuestion = idQuestion;
        this.activityName = activityName;
        this.kompetenz = kompetenz;
        this.idTestDetail = idTestDetail;
        // A null soll or ist is stored as 0, so a question without recorded points reads as 0 of 0
        // instead of failing on unboxing.
        this.soll = soll == null ? 0 : soll;
        this.ist = ist == null ? 0 : ist;
    }
}
