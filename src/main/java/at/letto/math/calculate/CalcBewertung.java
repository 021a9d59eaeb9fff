package at.letto.math.calculate;

/** Outcomes of comparing a result with an expected one. */
public class CalcBewertung {

    /** Equal: value within the tolerance and same dimension; EinheitFalsch: value fits, dimension not. */
    public enum EQUAL_WITH_EH { Equal, EinheitFalsch, NotEqual }
}
