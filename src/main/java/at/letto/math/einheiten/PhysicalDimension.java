package at.letto.math.einheiten;

import java.io.Serializable;
import java.util.Arrays;

/** Dimension of a physical quantity: the exponents of the SI base units m, kg, s, A, K, mol, cd. */
public class PhysicalDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Symbols of the SI base units in the order of the exponents. */
    public static final String[] BASIS = {"m", "kg", "s", "A", "K", "mol", "cd"};

    private final int[] exp;

    public PhysicalDimension(int... exp) {
        this.exp = Arrays.copyOf(exp, BASIS.length);
    }

    public int getExponent(int i) { return exp[i]; }

    public boolean isDimensionslos() {
        for (int e : exp) if (e != 0) return false;
        return true;
    }

    public PhysicalDimension mul(PhysicalDimension d) {
        int[] r = new int[BASIS.length];
        for (int i = 0; i < r.length; i++) r[i] = exp[i] + d.exp[i];
        return new PhysicalDimension(r);
    }

    public PhysicalDimension div(PhysicalDimension d) {
        int[] r = new int[BASIS.length];
        for (int i = 0; i < r.length; i++) r[i] = exp[i] - d.exp[i];
        return new PhysicalDimension(r);
    }

    /** Dimension to the power p; throws if an exponent would not be whole (sqrt(m) for instance). */
    public PhysicalDimension pow(double p) {
        int[] r = new int[BASIS.length];
        for (int i = 0; i < r.length; i++) {
            double x = exp[i] * p;
            if (Math.abs(x - Math.rint(x)) > 1e-9) throw new RuntimeException("Einheit kann nicht mit " + p + " potenziert werden");
            r[i] = (int) Math.rint(x);
        }
        return new PhysicalDimension(r);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhysicalDimension && Arrays.equals(exp, ((PhysicalDimension) o).exp);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(exp); }

    /** The dimension written with SI base units, for example "kg*m/s^2". "1" when dimensionless. */
    @Override
    public String toString() {
        StringBuilder z = new StringBuilder(), n = new StringBuilder();
        for (int i = 0; i < BASIS.length; i++) {
            int e = exp[i];
            if (e == 0) continue;
            StringBuilder sb = e > 0 ? z : n;
            if (sb.length() > 0) sb.append('*');
            sb.append(BASIS[i]);
            if (Math.abs(e) != 1) sb.append('^').append(Math.abs(e));
        }
        if (z.length() == 0 && n.length() == 0) return Einheit.EINS;
        if (z.length() == 0) {
            // only negative exponents: s^-1*A^-1
            StringBuilder r = new StringBuilder();
            for (int i = 0; i < BASIS.length; i++)
                if (exp[i] < 0) r.append(r.length() > 0 ? "*" : "").append(BASIS[i]).append('^').append(exp[i]);
            return r.toString();
        }
        return n.length() == 0 ? z.toString() : z + "/" + n;
    }
}
