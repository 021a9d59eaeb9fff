/*
 * Holds a complex number as two doubles that are already SI values, so the SI getters return them
 * unchanged. toString writes it as re+im*i text that the parser reads back.
 */
package at.letto.math.calculate;

/** A complex number re + im*i. */
public class CalcComplex extends CalcNumerical {

    private static final long serialVersionUID = 1L;

    private final double re, im;

    public CalcComplex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    @Override
    public double getSIre() { return re; }

    @Override
    public double getSIim() { return im; }

    /** Absolute value. */
    public double getAbs() { return Math.hypot(re, im); }

    /** Angle in radians. */
    public double getArg() { return Math.atan2(im, re); }

    @Override
    public String toString() { return Calculate.complexText(re, im); }

    /**
     * A number with a real part prints as a sum such as 3.0+4.0*i and ranks 1. A purely imaginary
     * one such as 4.0*i ranks as a product (2).
     */
    @Override
    int getPrecedence() { return re != 0 ? 1 : 2; }
}
