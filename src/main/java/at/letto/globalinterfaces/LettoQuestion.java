package at.letto.globalinterfaces;

import java.util.List;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;

/** A question as the maths engine and the plugins see it. */
public interface LettoQuestion {

    /** Dataset definition of the variable, null if the question has none of that name. */
    LettoDatasetDefinition getDataset(String name);

    /** Adds a dataset definition for a variable with a range such as "0.5m-1000" and a unit. */
    void addDataset(String name, String bereich, String einheit);

    /** Maxima code of the question. */
    String getMaxima();

    /** Result of a Maxima variable, null if unknown. */
    CalcErgebnis getVarMaxima(String name);

    /** Constants and dataset values of the loaded dataset. */
    VarHash getVars();

    /** Variables with the Maxima results inserted. */
    VarHash getMVars();

    /** Maxima results with the Maxima constants inserted. */
    VarHash getVarsMaxima();

    /** Plugin of the question with that name, null if unknown. */
    LettoPlugin getPlugin(String name);

    List<LettoSubQuestion> getLettoSubQuestions();

    List<LettoDatasetDefinition> getLettoDatasetDefinitions();
}
