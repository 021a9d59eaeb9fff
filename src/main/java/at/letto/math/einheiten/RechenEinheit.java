package at.letto.math.einheiten;

import java.io.Serializable;

/** The unit a calculation yields, as seen by the parser plugins. */
public abstract class RechenEinheit implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Dimension of the result. */
    public abstract PhysicalDimension getDimension();
}
