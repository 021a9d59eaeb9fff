package at.letto.math.calculate;

/** A fraction of whole numbers, always reduced and with a positive denominator. */
public class CalcRational extends CalcNumerical {

    private static final long serialVersionUID = 1L;

    private final long zaehler, nenner;

    private CalcRational(long zaehler, long nenner) {
        this.zaehler = zaehler;
        this.nenner = nenner;
    }

    /** The reduced fraction z/n, a CalcLong if the denominator becomes 1. */
    public static CalcNumerical of(long z, long n) {
        if (n == 0) throw new RuntimeException("Division durch 0");
        if (n < 0) { z = -z; n = -n; }
        long g = gcd(Math.abs(z), n);
        z /= g;
        n /= g;
        return n == 1 ? new CalcLong(z) : new CalcRational(z, n);
    }

    private static long gcd(long a, long b) { return b == 0 ? (a == 0 ? 1 : a) : gcd(b, a % b); }

    public long getZaehler() { return zaehler; }
    public long getNenner() { return nenner; }

    @Override
    public double getSIre() { return (double) zaehler / nenner; }

    @Override
    public String toString() { return zaehler + "/" + nenner; }

    @Override
    int getPrecedence() { return 2; }
}
