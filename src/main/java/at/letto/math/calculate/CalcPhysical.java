package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A number with a unit; the value is kept in that unit. */
public abstract class CalcPhysical extends CalcNumerical {

    private static final long serialVersionUID = 1L;

    protected final Einheit einheit;

    protected CalcPhysical(Einheit einheit) { this.einheit = einheit; }

    @Override
    public Einheit getEinheit() { return einheit; }

    @Override
    int getPrecedence() { return 2; }
}
