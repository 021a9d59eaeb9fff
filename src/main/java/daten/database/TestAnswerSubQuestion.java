package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import at.letto.dto.enums.Score;
import lombok.Getter;
import lombok.Setter;

/**
 * Scoring of one subquestion within a pupil's answer: the subquestion (by name in subQuest), the
 * input, target and achieved points, score and whether a teacher set it.
 */
@Entity
@Table(name = "testAnswerSubQuestion")
@Getter
@Setter
public class TestAnswerSubQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;

    @ManyToOne
    private TestAntwort parent;

    @ManyToOne
    @JoinColumn(name = "idSubQuestion")
    private SubQuestion subQuestion;

    @Column(name = "subQuest", length = 200)
    private String subQuest = "";

    @Enumerated(EnumType.ORDINAL)
    private Score scored = Score.NotScored;

    private boolean lehrerScored = false;

    private double soll = 0;

    private double ist = 0;

    @Lob
    private String scoreText = "";

    @Lob
    private String scoreInfo = "";

    @Lob
    private String answer = "";
}
