package at.letto.beuteilungsschema.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** One grade of an art: its symbol and the lowest percent that earns it; beurteilungsart is the art's name. */
@Getter
@Setter
public class BewertungDTO implements Serializable {
    private String symbol;
    private double prozent;
    private String beurteilungsart;

    public BewertungDTO(String symbol, double prozent, String beurteilungsart) {
        this.symbol = symbol;
        this.prozent = prozent;
        this.beurteilungsart = beurteilungsart;
    }
}
