package at.letto.globalinterfaces;

/** A part of a question (a cloze gap, the answers of a multiple choice question, ...). */
public interface LettoSubQuestion {

    String getName();
}
