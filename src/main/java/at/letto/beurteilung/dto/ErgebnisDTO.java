package at.letto.beurteilung.dto;

import lombok.Getter;
import lombok.Setter;

/** A computed result: the share 0..1 and the grade symbol for it. */
@Getter
@Setter
public class ErgebnisDTO {
    private double prozent;
    private String note = "";
}
