package letto.components;

import java.io.Serializable;

/** A navigation target of the main view: a name shown to the user and the object (e.g. a Klasse) it leads to. */
public class TreeLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object target;

    public TreeLink(String name, Object target) {
        this.name = name;
        this.target = target;
    }

    public String getName() {
        return name;
    }
}
