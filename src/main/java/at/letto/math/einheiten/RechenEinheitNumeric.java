/*
 * Wraps the Einheit of a numeric result so the parser plugins can ask for its dimension.
 */
package at.letto.math.einheiten;

/** Unit of a numeric result. */
public class RechenEinheitNumeric extends RechenEinheit {

    private static final long serialVersionUID = 1L;

    private final Einheit einheit;

    public RechenEinheitNumeric(Einheit einheit) {
        this.einheit = einheit;
    }

    public Einheit getEinheit() { return einheit; }

    @Override
    public PhysicalDimension getDimension() {
        // A null unit gives new PhysicalDimension(), with all exponents zero, so the result counts
        // as dimensionless.
        return einheit == null ? new PhysicalDimension() : einheit.getDimension();
    }
}
