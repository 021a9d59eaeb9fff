package at.letto.dto;

import lombok.Getter;

/** Wertepaar zweier Ganzzahlen (z.B. aus einer JPQL-Abfrage). */
@Getter
public class PairIntInt {
    private final int val1;
    private final int val2;

    public PairIntInt(int val1, int val2) {
        this.val1 = val1;
        this.val2 = val2;
    }
}
