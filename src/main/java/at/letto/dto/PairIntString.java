package at.letto.dto;

import lombok.Getter;

/** Wertepaar aus Ganzzahl und Text (z.B. aus einer JPQL-Abfrage). */
@Getter
public class PairIntString {
    private final int val1;
    private final String val2;

    public PairIntString(int val1, String val2) {
        this.val1 = val1;
        this.val2 = val2;
    }
}
