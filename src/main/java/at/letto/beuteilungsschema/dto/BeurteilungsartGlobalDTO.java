package at.letto.beuteilungsschema.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** The global art an art of a scheme belongs to. */
@Getter
@Setter
public class BeurteilungsartGlobalDTO implements Serializable {
    private int id;
    private String name;
    private boolean online;

    public BeurteilungsartGlobalDTO(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
