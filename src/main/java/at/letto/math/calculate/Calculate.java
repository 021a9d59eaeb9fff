/*
 * Evaluates postfix formulas with a stack: numbers and variables are pushed, and operators and
 * functions pop their operands. Anything still symbolic is wrapped back into a CalcSymbol instead
 * of being calculated. rechne dispatches by type: errors pass through, symbols are rebuilt, and
 * matrices and vectors go element by element. Whole numbers and fractions stay exact, and all
 * other numbers are combined as complex SI values with physical dimensions. darstellen turns the
 * same postfix lists back into infix or TeX text, tracking each operand's precedence to set
 * brackets.
 */
package at.letto.math.calculate;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.function.DoubleFunction;

/** Evaluation of parsed formulas: arithmetic with exact fractions, complex numbers and units, functions, constants. */
public class Calculate {

    /** Sets of constants. */
    public enum CONST { PHYSIC }

    /** A new hash with the constants (physical constants with their SI units). */
    public static VarHash getConstants(CONST art) {
        // Each call builds a fresh hash, so a caller can change it without affecting other
        // callers.
        VarHash v = new VarHash();
        v.put("c0", new CalcDoubleEinheit(299792458.0, Einheit.parseEinheit("m/s")));
        v.put("mu0", new CalcDoubleEinheit(1.25663706212e-6, Einheit.parseEinheit("Vs/Am")));
        v.put("eps0", new CalcDoubleEinheit(8.8541878128e-12, Einheit.parseEinheit("As/Vm")));
        v.put("qe", new CalcDoubleEinheit(1.602176634e-19, Einheit.parseEinheit("C")));
        v.put("me", new CalcDoubleEinheit(9.1093837015e-31, Einheit.parseEinheit("kg")));
        v.put("kB", new CalcDoubleEinheit(1.380649e-23, Einheit.parseEinheit("J/K")));
        v.put("NA", new CalcDoubleEinheit(6.02214076e23, Einheit.parseEinheit("mol^-1")));
        v.put("g0", new CalcDoubleEinheit(9.80665, Einheit.parseEinheit("m/s^2")));
        return v;
    }

    /** Names of the variables a formula refers to; throws on a syntax error. */
    public static HashSet<String> calculateUsedVars(String formel) {
        HashSet<String> ret = new HashSet<>();
        // Only VAR elements are collected, so function names and numbers are not included, and a
        // name used twice is kept once.
        for (CalcCalcable c : ParserCache.getCache().getCalcable(formel))
            if (c.getTyp() == CalcCalcable.TYP.VAR) ret.add(c.getName());
        return ret;
    }

    /** Evaluates a parsed formula; with OPTMODE NUMERIC (and not symbolic) an unknown variable is an error. */
    public static CalcErgebnis calcableToCalcErgebnis(Vector<CalcCalcable> formel, VarHash vars, CalcParams cp) {
        return evaluate(formel, vars, cp, true);
    }

    /** Evaluates postfix elements; unknown variables stay symbolic unless strict numeric evaluation is asked for. */
    static CalcErgebnis evaluate(Vector<CalcCalcable> formel, VarHash vars, CalcParams cp, boolean strict) {
        if (vars == null && cp != null) vars = cp.getVars();
        // Unknown variables raise an error only in strict numeric mode, e.g.
        // calcableToCalcErgebnis with OPTMODE NUMERIC and symbolic mode off. CalcSymbol.insertVars
        // passes strict false, so its names stay symbolic.
        boolean streng = strict && cp != null && cp.getOptmode() == ZielEinheit.OPTMODE.NUMERIC && !cp.isSymbolicMode();
        Deque<CalcErgebnis> st = new ArrayDeque<>();
        for (CalcCalcable c : formel) {
            switch (c.getTyp()) {
                case ZAHL:
                    st.push(c.getWert());
                    break;
                case VAR:
                    st.push(variable(c.getName(), vars, cp, streng));
                    break;
                case OP:
                    if (c.getName().equals("NEG")) st.push(rechne("NEG", st.pop(), null, cp));
                    else {
                        // The right operand is on top of the stack, so it is popped first. For
                        // example, 5 2 - gives b=2, then a=5, and so 5-2.
                        CalcErgebnis b = st.pop();
                        st.push(rechne(c.getName(), st.pop(), b, cp));
                    }
                    break;
                case FUNC:
                case VEKTOR:
                    CalcErgebnis[] args = new CalcErgebnis[c.getArgc()];
                    // Arguments are filled from the end because the last one is on top; f(x,y)
                    // pops y into args[1] and then x into args[0].
                    for (int i = args.length - 1; i >= 0; i--) args[i] = st.pop();
                    st.push(c.getTyp() == CalcCalcable.TYP.VEKTOR ? new CalcVector(new ArrayList<>(List.of(args)))
                            : funktion(c.getName(), args, vars, cp));
                    break;
            }
        }
        // Leftover values, or an empty formula, end here as a syntax error.
        if (st.size() != 1) throw new RuntimeException("Syntaxfehler in der Formel " + toInfix(formel));
        return st.pop();
    }

    private static CalcErgebnis variable(String name, VarHash vars, CalcParams cp, boolean streng) {
        // Values in the hash win over the built-in names, so a variable called e or i shadows
        // Euler's number or the imaginary unit.
        if (vars != null && vars.containsKey(name)) return vars.get(name);
        switch (name) {
            case "i": case "j": case "%i": return new CalcComplex(0, 1);
            case "pi": case "%pi": return new CalcDouble(Math.PI);
            case "e": case "%e": return new CalcDouble(Math.E);
        }
        // Only after the hash and the built-in names fail does a name either raise an error
        // (strict) or become a one-element symbol.
        if (streng) throw new RuntimeException("Variable " + name + " ist nicht definiert!");
        Vector<CalcCalcable> v = new Vector<>();
        v.add(CalcCalcable.var(name));
        return new CalcSymbol(v);
    }

    /**
     * Flattens an operand into postfix elements: a symbol contributes its whole list, and any
     * other result becomes one ZAHL element. This keeps the combined list valid postfix.
     */
    private static Vector<CalcCalcable> elemente(CalcErgebnis e) {
        Vector<CalcCalcable> v = new Vector<>();
        if (e instanceof CalcSymbol) v.addAll(((CalcSymbol) e).getElemente());
        else v.add(CalcCalcable.zahl(e));
        return v;
    }

    /** a op b for the operators + - * / ^ and NEG (b null). */
    public static CalcErgebnis rechne(String op, CalcErgebnis a, CalcErgebnis b, CalcParams cp) {
        // Errors are checked first, so they pass through even when the other operand is a symbol
        // or a vector.
        if (a instanceof CalcError) return a;
        if (b instanceof CalcError) return b;
        // If either side is symbolic, nothing is calculated. The operands' elements plus the
        // operator form a new postfix list, e.g. x and 2 with * give x 2 *.
        if (a instanceof CalcSymbol || b instanceof CalcSymbol) {
            Vector<CalcCalcable> v = elemente(a);
            if (b != null) v.addAll(elemente(b));
            v.add(CalcCalcable.op(op));
            return new CalcSymbol(v);
        }
        if (a instanceof CalcMatrix || b instanceof CalcMatrix) {
            List<CalcVector> r = new ArrayList<>();
            if (a instanceof CalcMatrix && b instanceof CalcMatrix && (op.equals("+") || op.equals("-"))) {
                List<CalcVector> za = ((CalcMatrix) a).getZeilen(), zb = ((CalcMatrix) b).getZeilen();
                if (za.size() != zb.size()) throw new RuntimeException("Matrizen verschiedener Größe");
                // Matrices with equal row counts are added row by row, and the row vectors then
                // check their own lengths.
                for (int i = 0; i < za.size(); i++) r.add((CalcVector) rechne(op, za.get(i), zb.get(i), cp));
            } else if (a instanceof CalcMatrix && b instanceof CalcNumerical || op.equals("NEG")) {
                for (CalcVector z : ((CalcMatrix) a).getZeilen()) r.add((CalcVector) rechne(op, z, b, cp));
            } else if (b instanceof CalcMatrix && a instanceof CalcNumerical && op.equals("*")) {
                for (CalcVector z : ((CalcMatrix) b).getZeilen()) r.add((CalcVector) rechne(op, a, z, cp));
            } else throw new RuntimeException("Die Operation " + op + " ist mit Matrizen nicht möglich");
            return new CalcMatrix(r);
        }
        if (a instanceof CalcVector || b instanceof CalcVector) {
            List<CalcErgebnis> r = new ArrayList<>();
            // Equal-length vectors add or subtract elementwise. A vector times or divided by a
            // number, and NEG, act on each element, and a number times a vector scales it. Every
            // other combination throws.
            if (a instanceof CalcVector && b instanceof CalcVector && (op.equals("+") || op.equals("-"))) {
                List<CalcErgebnis> wa = ((CalcVector) a).getWerte(), wb = ((CalcVector) b).getWerte();
                if (wa.size() != wb.size()) throw new RuntimeException("Vektoren verschiedener Länge");
                for (int i = 0; i < wa.size(); i++) r.add(rechne(op, wa.get(i), wb.get(i), cp));
            } else if (a instanceof CalcVector && (b instanceof CalcNumerical && (op.equals("*") || op.equals("/")) || op.equals("NEG"))) {
                for (CalcErgebnis w : ((CalcVector) a).getWerte()) r.add(rechne(op, w, b, cp));
            } else if (b instanceof CalcVector && a instanceof CalcNumerical && op.equals("*")) {
                for (CalcErgebnis w : ((CalcVector) b).getWerte()) r.add(rechne(op, a, w, cp));
            } else throw new RuntimeException("Die Operation " + op + " ist mit Vektoren nicht möglich");
            return new CalcVector(r);
        }
        if (!(a instanceof CalcNumerical) || (b != null && !(b instanceof CalcNumerical)))
            throw new RuntimeException("Mit " + (a instanceof CalcNumerical ? b : a) + " kann nicht gerechnet werden");
        CalcNumerical x = (CalcNumerical) a, y = (CalcNumerical) b;
        // Negation keeps whole numbers and fractions exact; other numbers are negated in SI and
        // keep their unit.
        if (op.equals("NEG")) {
            if (x instanceof CalcLong) return new CalcLong(-((CalcLong) x).getWert());
            if (x instanceof CalcRational) return CalcRational.of(-((CalcRational) x).getZaehler(), ((CalcRational) x).getNenner());
            return ofSI(-x.getSIre(), -x.getSIim(), x.getDimension(), x.getEinheit());
        }
        // Whole numbers and fractions are tried exactly first, e.g. 1/3 + 1/6 gives 1/2 rather
        // than 0.5. An ArithmeticException from a long overflow or a non-whole power falls through
        // to the double path.
        if (exakt(x) && exakt(y)) {
            try {
                return exakt(op, x, y);
            } catch (ArithmeticException e) {
                // too large for long: calculated as double below
            }
        }
        double ar = x.getSIre(), ai = x.getSIim(), br = y.getSIre(), bi = y.getSIim();
        PhysicalDimension da = x.getDimension(), db = y.getDimension();
        // A unit is kept when only one operand has one, e.g. 2 * 3 mV stays in mV. With units on
        // both sides, ofSI falls back to the SI unit of the dimension.
        Einheit behalten = y.getEinheit() == null ? x.getEinheit() : (x.getEinheit() == null ? y.getEinheit() : null);
        switch (op) {
            case "+":
            case "-":
                if (!da.equals(db)) throw new RuntimeException("Die Einheiten von " + x + " und " + y + " passen nicht zusammen!");
                // For sums both dimensions must match. When both operands carry an equal unit,
                // that unit is kept.
                if (x.getEinheit() != null && x.getEinheit().equals(y.getEinheit())) behalten = x.getEinheit();
                double s = op.equals("+") ? 1 : -1;
                return ofSI(ar + s * br, ai + s * bi, da, behalten);
            case "*":
                return ofSI(ar * br - ai * bi, ar * bi + ai * br, da.mul(db), behalten);
            case "/":
                double n = br * br + bi * bi;
                if (n == 0) throw new RuntimeException("Division durch 0");
                // Division multiplies by the conjugate over |b|², e.g. 1/i gives n=1, re=0, im=-1,
                // that is -i. The numerator's unit is kept only for a divisor without a unit.
                return ofSI((ar * br + ai * bi) / n, (ai * br - ar * bi) / n, da.div(db), y.getEinheit() == null ? x.getEinheit() : null);
            case "^":
                if (!db.isDimensionslos()) throw new RuntimeException("Der Exponent " + y + " muss ohne Einheit sein!");
                PhysicalDimension d = da.pow(br);
                // A real base that is non-negative, or raised to a whole exponent, uses Math.pow
                // directly. Otherwise the complex logarithm below is used: (-8)^(1/3) gives the
                // principal root 2·e^(iπ/3), that is 1+1.732i.
                if (ai == 0 && bi == 0 && (ar >= 0 || br == Math.rint(br))) return ofSI(Math.pow(ar, br), 0, d, null);
                // A zero base arriving here has a complex exponent, and it gives 0 rather than
                // taking the logarithm of zero.
                if (ar == 0 && ai == 0) return new CalcLong(0);
                // Computes e^(b·ln a) with ln a = ln|a| + i·arg(a).
                double lr = Math.log(Math.hypot(ar, ai)), li = Math.atan2(ai, ar);
                double er = br * lr - bi * li, ei = br * li + bi * lr;
                return ofSI(Math.exp(er) * Math.cos(ei), Math.exp(er) * Math.sin(ei), d, null);
        }
        throw new RuntimeException("Unbekannter Operator " + op);
    }

    private static boolean exakt(CalcNumerical x) { return x instanceof CalcLong || x instanceof CalcRational; }

    /** Fractions and whole numbers stay exact; overflow throws ArithmeticException. */
    private static CalcErgebnis exakt(String op, CalcNumerical x, CalcNumerical y) {
        long az = x instanceof CalcLong ? ((CalcLong) x).getWert() : ((CalcRational) x).getZaehler();
        long an = x instanceof CalcLong ? 1 : ((CalcRational) x).getNenner();
        long bz = y instanceof CalcLong ? ((CalcLong) y).getWert() : ((CalcRational) y).getZaehler();
        long bn = y instanceof CalcLong ? 1 : ((CalcRational) y).getNenner();
        switch (op) {
            // Cross-multiplies, a/b + c/d = (ad + cb)/(bd), with exact long arithmetic that throws
            // on overflow. CalcRational.of then reduces the result.
            case "+": return CalcRational.of(Math.addExact(Math.multiplyExact(az, bn), Math.multiplyExact(bz, an)), Math.multiplyExact(an, bn));
            case "-": return CalcRational.of(Math.subtractExact(Math.multiplyExact(az, bn), Math.multiplyExact(bz, an)), Math.multiplyExact(an, bn));
            case "*": return CalcRational.of(Math.multiplyExact(az, bz), Math.multiplyExact(an, bn));
            case "/":
                // Division by an exact zero is a RuntimeException, not an ArithmeticException, so
                // the double fallback does not catch it.
                if (bz == 0) throw new RuntimeException("Division durch 0");
                return CalcRational.of(Math.multiplyExact(az, bn), Math.multiplyExact(an, bz));
            case "^":
                // Only whole exponents up to 64 in size are computed exactly. For example,
                // (2/3)^-2 builds 4/9 and returns 9/4.
                if (bn != 1 || Math.abs(bz) > 64) throw new ArithmeticException();
                long z = 1, n = 1;
                for (int i = 0; i < Math.abs(bz); i++) {
                    z = Math.multiplyExact(z, az);
                    n = Math.multiplyExact(n, an);
                }
                return bz >= 0 ? CalcRational.of(z, n) : CalcRational.of(n, z);
        }
        throw new RuntimeException("Unbekannter Operator " + op);
    }

    /** A number from SI values: plain if dimensionless, otherwise in the kept unit or the SI unit of the dimension. */
    static CalcNumerical ofSI(double re, double im, PhysicalDimension dim, Einheit behalten) {
        // Dimensionless results become plain numbers without a unit.
        if (dim.isDimensionslos()) return im == 0 ? new CalcDouble(re) : new CalcComplex(re, im);
        // The kept unit is used only if its dimension matches the result; otherwise the SI unit of
        // the dimension is chosen. The SI values are then divided by that unit's factor.
        Einheit e = behalten != null && behalten.getDimension().equals(dim) ? behalten : Einheit.siEinheit(dim);
        double f = e.getFaktor();
        return im == 0 ? new CalcDoubleEinheit(re / f, e) : new CalcComplexEinheit(re / f, im / f, e);
    }

    private static CalcErgebnis funktion(String name, CalcErgebnis[] args, VarHash vars, CalcParams cp) {
        // The first argument that is an error or a symbol decides the outcome. An error is
        // returned as it is. A symbol turns the whole call into a symbol made of all arguments'
        // elements plus the function, e.g. sin(x) becomes x sin.
        for (CalcErgebnis a : args) {
            if (a instanceof CalcError) return a;
            if (a instanceof CalcSymbol) {
                Vector<CalcCalcable> v = new Vector<>();
                for (CalcErgebnis x : args) v.addAll(elemente(x));
                v.add(CalcCalcable.func(name, args.length));
                return new CalcSymbol(v);
            }
        }
        // matrix(...) takes vector arguments as its rows; row lengths are not compared here.
        if (name.equals("matrix")) {
            List<CalcVector> z = new ArrayList<>();
            for (CalcErgebnis a : args) {
                if (!(a instanceof CalcVector)) throw new RuntimeException("matrix braucht Zeilen [..]");
                z.add((CalcVector) a);
            }
            return new CalcMatrix(z);
        }
        // only the built-in functions below; other names (plugins of the question) may take units
        if (args.length == 1 && args[0] instanceof CalcNumerical && name.matches("sqrt|c?abs|float|c?arg|exp|log|ln|log10|a?(sin|cos|tan)")) {
            CalcNumerical x = (CalcNumerical) args[0];
            double re = x.getSIre(), im = x.getSIim();
            PhysicalDimension d = x.getDimension();
            switch (name) {
                case "sqrt":
                    double r = Math.sqrt(Math.hypot(re, im)), phi = Math.atan2(im, re) / 2;
                    // The square root uses the polar form, √r at half the angle, and halves the
                    // dimension. For example, sqrt(-4) gives r=2 and phi=π/2, so about 2i. For a
                    // non-negative real value the imaginary part is set to 0.
                    return ofSI(r * Math.cos(phi), im == 0 && re >= 0 ? 0 : r * Math.sin(phi), d.pow(0.5), null);
                case "abs":
                case "cabs":
                    // abs and float keep the argument's unit, while arg ignores any unit and
                    // returns radians.
                    return ofSI(Math.hypot(re, im), 0, d, x.getEinheit());
                case "float":
                    return ofSI(re, im, d, x.getEinheit());
                case "carg":
                case "arg":
                    return new CalcDouble(Math.atan2(im, re));
            }
            if (!d.isDimensionslos()) throw new RuntimeException("Das Argument von " + name + " muss ohne Einheit sein!");
            switch (name) {
                case "exp":
                    // Euler's formula e^re·(cos im + i sin im) covers both real and complex
                    // arguments.
                    return ofSI(Math.exp(re) * Math.cos(im), Math.exp(re) * Math.sin(im), d, null);
                case "log":
                case "ln":
                    // Positive reals give a real logarithm. Other values give the principal
                    // complex logarithm ln|x| + i·arg(x), e.g. ln(-1) = πi.
                    if (im == 0 && re > 0) return new CalcDouble(Math.log(re));
                    return new CalcComplex(Math.log(Math.hypot(re, im)), Math.atan2(im, re));
            }
            if (im != 0) throw new RuntimeException("Die Funktion " + name + " ist für komplexe Zahlen nicht möglich");
            DoubleFunction<Double> f = null;
            switch (name) {
                case "log10": f = Math::log10; break;
                case "sin": f = Math::sin; break;
                case "cos": f = Math::cos; break;
                case "tan": f = Math::tan; break;
                case "asin": f = Math::asin; break;
                case "acos": f = Math::acos; break;
                case "atan": f = Math::atan; break;
            }
            if (f != null) return new CalcDouble(f.apply(re));
        }
        // Names that are not built in, and built-in names called with other argument counts or
        // non-numeric arguments such as sin([1,2]), are tried as plugins before failing.
        CalcErgebnis p = plugin(name, args, vars, cp);
        if (p != null) return p;
        throw new RuntimeException("Die Funktion " + name + " ist nicht bekannt!");
    }

    /** A plugin of the question used as function: its method parserPlugin(VarHash, CalcParams, CalcErgebnis...). */
    private static CalcErgebnis plugin(String name, CalcErgebnis[] args, VarHash vars, CalcParams cp) {
        // Plugins are used only when the parameters allow them and name a question. A null return
        // lets funktion report an unknown function.
        if (cp == null || !cp.isPlugins() || cp.getQuestion() == null) return null;
        LettoPlugin plugin = cp.getQuestion().getPlugin(name);
        if (plugin == null) return null;
        try {
            // The method is found by reflection with exactly the parameter types VarHash,
            // CalcParams and CalcErgebnis[]. A plugin without it counts as not found.
            Method m = plugin.getClass().getMethod("parserPlugin", VarHash.class, CalcParams.class, CalcErgebnis[].class);
            return (CalcErgebnis) m.invoke(plugin, vars, cp, args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the plugin are unwrapped, so the message names both the
            // plugin and the cause.
            throw new RuntimeException("Fehler im Plugin " + name + ": " + e.getCause().getMessage(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- formatting

    /** Text of a complex number the parser reads back: "3.0+4.0*i". */
    static String complexText(double re, double im) {
        return complexText(re, im, Double::toString);
    }

    private static String complexText(double re, double im, DoubleFunction<String> f) {
        // An imaginary part of ±1 prints as plain i, and a zero real part is left out. For
        // example, (3,-4) gives 3.0-4.0*i and (0,-1) gives -i.
        if (im == 0) return f.apply(re);
        String i = Math.abs(im) == 1 ? "i" : f.apply(Math.abs(im)) + "*i";
        if (re == 0) return (im < 0 ? "-" : "") + i;
        return f.apply(re) + (im < 0 ? "-" : "+") + i;
    }

    /** A complex value rounded to the precision, written in the complex mode. */
    static String formatComplex(double re, double im, ZielEinheit.COMPLEXMODE cm, PrintPrecision pp) {
        // Real values are only rounded. POLAR writes magnitude∠degrees°, EXP writes
        // magnitude*e^(i*radians), and any other mode writes the cartesian text.
        if (im == 0) return pp.format(re);
        double r = Math.hypot(re, im), phi = Math.atan2(im, re);
        switch (cm) {
            case POLAR: return pp.format(r) + "\u2220" + pp.format(Math.toDegrees(phi)) + "\u00b0";
            case EXP: return pp.format(r) + "*e^(i*" + pp.format(phi) + ")";
            default: return complexText(re, im, pp::format);
        }
    }

    /** A number in the unit and format of the target. */
    static String format(CalcNumerical x, ZielEinheit ze, PrintPrecision pp) {
        if (ze == null) return x.toString();
        // HEX, BIN, IP and COLOR round the real SI part to a long. For example, 255 gives 0xFF as
        // HEX and #0000FF as COLOR, and IP takes the low four bytes from high to low.
        long l = Math.round(x.getSIre());
        switch (ze.getMode()) {
            case HEX: return "0x" + Long.toHexString(l).toUpperCase();
            case BIN: return "0b" + Long.toBinaryString(l);
            case IP: return ((l >> 24) & 255) + "." + ((l >> 16) & 255) + "." + ((l >> 8) & 255) + "." + (l & 255);
            case COLOR: return String.format("#%06X", l & 0xFFFFFF);
            case LONG:
            case RATIONAL: return x.toString();
            default: break;
        }
        Einheit e = ze.getEinheit();
        // If the target unit is missing or has another dimension, exact numbers print as they are
        // and other numbers use their own unit.
        if (e == null || !e.getDimension().equals(x.getDimension())) {
            if (x instanceof CalcLong || x instanceof CalcRational) return x.toString();
            e = x.getEinheit();
        }
        double f = e == null ? 1 : e.getFaktor();
        String z = formatComplex(x.getSIre() / f, x.getSIim() / f, ze.getComplexmode(), pp);
        // No unit is appended for a plain number or for a dimensionless unit of factor 1. Complex
        // values with a unit are bracketed so that the unit covers both parts.
        if (e == null || e.isDimensionslos() && e.getFaktor() == 1) return z;
        return (x.getSIim() != 0 ? "(" + z + ")" : z) + e;
    }

    // ---------------------------------------------------------------- infix and TeX

    /** Formula text of postfix elements, with the brackets the parser needs. */
    public static String toInfix(Vector<CalcCalcable> formel) {
        return (String) darstellen(formel, false)[0];
    }

    /** TeX of postfix elements (without $). */
    public static String toTex(Vector<CalcCalcable> formel) {
        return (String) darstellen(formel, true)[0];
    }

    static int precedence(Vector<CalcCalcable> formel) {
        return (int) darstellen(formel, false)[1];
    }

    private static String klammer(Object[] t, int min, boolean tex) {
        String s = (String) t[0];
        // An operand keeps its text when its precedence reaches the minimum the context needs;
        // otherwise it gets brackets. For example, a sum (1) used as a factor, which needs 2,
        // becomes (a+b).
        if ((int) t[1] >= min) return s;
        return tex ? "\\left(" + s + "\\right)" : "(" + s + ")";
    }

    /**
     * Replays the postfix list on a stack of {text, precedence} pairs, the same way evaluate
     * replays values. The text and the top precedence therefore come out together.
     */
    private static Object[] darstellen(Vector<CalcCalcable> formel, boolean tex) {
        Deque<Object[]> st = new ArrayDeque<>();
        for (CalcCalcable c : formel) {
            switch (c.getTyp()) {
                case ZAHL:
                    CalcErgebnis w = c.getWert();
                    if (tex && w instanceof CalcNumerical) {
                        CalcNumerical n = (CalcNumerical) w;
                        String z = n instanceof CalcRational ? "\\frac{" + ((CalcRational) n).getZaehler() + "}{" + ((CalcRational) n).getNenner() + "}"
                                : n.toString(new PrintPrecision(6));
                        if (n.getEinheit() != null) {
                            // toString(PrintPrecision) puts the unit after the last space, and
                            // that part is wrapped in \mathrm behind a thin space.
                            int k = z.lastIndexOf(' ');
                            z = z.substring(0, k) + "\\,\\mathrm{" + z.substring(k + 1) + "}";
                        }
                        st.push(new Object[]{z.replace("*i", "\\,i"), w.getPrecedence()});
                    } else st.push(new Object[]{w.toString(), w.getPrecedence()});
                    break;
                case VAR:
                    String v = c.getName();
                    if (tex && v.startsWith("%")) v = v.equals("%pi") ? "\\pi" : v.substring(1);
                    // Variables are atoms. In TeX a leading % is dropped, and %pi is written as
                    // \pi.
                    st.push(new Object[]{v, 5});
                    break;
                case OP:
                    if (c.getName().equals("NEG")) {
                        // A negated operand needs at least power rank, so -(a*b) keeps its
                        // brackets while -x^2 needs none.
                        st.push(new Object[]{"-" + klammer(st.pop(), 4, tex), 3});
                        break;
                    }
                    Object[] b = st.pop(), a = st.pop();
                    switch (c.getName()) {
                        case "+": st.push(new Object[]{a[0] + "+" + klammer(b, 1, tex), 1}); break;
                        // The right side of a minus needs product rank, so a-(b+c) keeps its
                        // brackets. Left operands of + and - are never bracketed.
                        case "-": st.push(new Object[]{a[0] + "-" + klammer(b, 2, tex), 1}); break;
                        case "*": st.push(new Object[]{klammer(a, 2, tex) + (tex ? "\\cdot " : "*") + klammer(b, 2, tex), 2}); break;
                        case "/":
                            if (tex) st.push(new Object[]{"\\frac{" + a[0] + "}{" + b[0] + "}", 5});
                            else st.push(new Object[]{klammer(a, 2, false) + "/" + klammer(b, 3, false), 2});
                            break;
                        case "^":
                            if (tex) st.push(new Object[]{"{" + klammer(a, 5, true) + "}^{" + b[0] + "}", 4});
                            else st.push(new Object[]{klammer(a, 5, false) + "^" + klammer(b, 4, false), 4});
                            break;
                    }
                    break;
                case FUNC:
                case VEKTOR:
                    String[] args = new String[c.getArgc()];
                    // Arguments are popped in reverse, as in evaluate, and joined with commas.
                    // Calls and vectors rank as atoms.
                    for (int i = args.length - 1; i >= 0; i--) args[i] = (String) st.pop()[0];
                    String l = String.join(",", args);
                    if (c.getTyp() == CalcCalcable.TYP.VEKTOR) st.push(new Object[]{tex ? "\\left[" + l + "\\right]" : "[" + l + "]", 5});
                    else if (tex && c.getName().equals("sqrt")) st.push(new Object[]{"\\sqrt{" + l + "}", 5});
                    else if (tex) st.push(new Object[]{"\\mathrm{" + c.getName() + "}\\left(" + l + "\\right)", 5});
                    else st.push(new Object[]{c.getName() + "(" + l + ")", 5});
                    break;
            }
        }
        return st.isEmpty() ? new Object[]{"", 5} : st.pop();
    }
}
