package at.letto.beuteilungsschema.dto;

import lombok.Getter;
import lombok.Setter;

/** The global art an art of a scheme belongs to. */
@Getter
@Setter
public class BeurteilungsartGlobalDTO {
    private int id;
    private String name;
    private boolean online;

    public BeurteilungsartGlobalDTO(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
