/*
 * Holds a question text with its own id, its question's id and a timestamp; Lombok generates the
 * accessors and both constructors.
 */
package at.letto.question.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class QuestionTextHistoryDTO {
    private long id;
    private long idQuestion;
    private String text;
    private Date timestamp;
}
