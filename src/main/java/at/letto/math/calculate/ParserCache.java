/*
 * Turns formula text into lists of postfix elements and caches them in one shared map keyed by the
 * trimmed text, so each formula is parsed only once. A fresh Parser handles each formula. It
 * descends from expr (+ -) through term (* / and implicit products), unary (signs) and power (^)
 * to primary (operands), and each level emits its operator after its operands. Units or bare SI
 * prefixes written straight after a number or ')' are folded into that operand.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for formulas, with a cache of the parsed forms. A formula has numbers ("1.5", "2e-3"),
 * numbers with a unit or SI prefix written directly after them ("316mV", "2k", "3m/s"), texts in
 * quotes, variables, + - * / ^, parentheses, vectors [a,b], functions f(a,b) and implicit
 * multiplication ("2a", "2 (a+b)"). The parsed form is a list of elements in postfix order.
 */
public class ParserCache {

    private static final ParserCache cache = new ParserCache();

    /**
     * Every caller of one formula gets the same cached Vector instance.
     */
    private final ConcurrentHashMap<String, Vector<CalcCalcable>> formeln = new ConcurrentHashMap<>();

    public static ParserCache getCache() { return cache; }

    /** The parsed formula; throws a RuntimeException on a syntax error. */
    public Vector<CalcCalcable> getCalcable(String formel) {
        if (formel == null) throw new RuntimeException("keine Formel");
        // Above 20000 entries the whole map is emptied, so later calls parse again instead of the
        // map growing without bound.
        if (formeln.size() > 20000) formeln.clear();
        // Trimming lets "a+b " share the entry of "a+b". A parse error reaches the caller and
        // stores nothing, so a bad formula is parsed again on each call.
        return formeln.computeIfAbsent(formel.trim(), f -> new Parser(f).parse());
    }

    /** Parses and evaluates a formula with the variables; throws a RuntimeException on failure. */
    public CalcErgebnis calculate(String formel, VarHash vars, CalcParams cp) {
        return Calculate.calcableToCalcErgebnis(getCalcable(formel), vars, cp);
    }

    /** Recursive descent parser producing postfix elements. */
    private static class Parser {

        private static final Pattern ZAHL = Pattern.compile("(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
        /**
         * Starts with a letter, µ or Ω and may go on with digits, / * ^ - ² ³, so "m/s^2" is taken
         * whole before einheit shortens it.
         */
        private static final Pattern EINHEIT = Pattern.compile("[\\p{L}\u00b5\u03a9][\\p{L}\\d/*^\\-\u00b2\u00b3\u00b5\u03a9]*");

        private static final Set<String> PREFIXE = Set.of("T", "G", "M", "k", "u", "\u00b5", "n", "p");

        private final String s;
        private int pos = 0;
        private final Vector<CalcCalcable> out = new Vector<>();

        Parser(String s) { this.s = s; }

        Vector<CalcCalcable> parse() {
            if (s.isEmpty()) throw new RuntimeException("Die Formel ist leer!");
            expr();
            ws();
            // Text left over after a full expression, such as the ')' in "a)", is an error at
            // position 2.
            if (pos < s.length()) fehler();
            return out;
        }

        private void fehler() {
            throw new RuntimeException("Syntaxfehler in " + s + " bei Position " + (pos + 1));
        }

        private void ws() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        private char peek() { return pos < s.length() ? s.charAt(pos) : 0; }

        private void expr() {
            term();
            for (ws(); peek() == '+' || peek() == '-'; ws()) {
                char c = s.charAt(pos++);
                term();
                out.add(CalcCalcable.op(String.valueOf(c)));
            }
        }

        private void term() {
            unary();
            for (ws(); ; ws()) {
                char c = peek();
                if (c == '*' || c == '/') {
                    pos++;
                    unary();
                    out.add(CalcCalcable.op(String.valueOf(c)));
                } else if (c != 0 && (Character.isLetterOrDigit(c) || c == '%' || c == '_' || c == '(' || c == '.')) {
                    unary();
                    out.add(CalcCalcable.op("*"));
                } else break;
            }
        }

        private void unary() {
            ws();
            // Signs bind looser than ^: "-2^2" emits 2, 2, ^, NEG, which gives -(2^2).
            if (peek() == '-') {
                pos++;
                unary();
                out.add(CalcCalcable.op("NEG"));
            } else if (peek() == '+') {
                pos++;
                unary();
            } else power();
        }

        private void power() {
            primary();
            ws();
            if (peek() == '^') {
                pos++;
                // The exponent goes through unary, so it may be signed ("2^-3") and ^ groups to
                // the right: 2^3^2 is 2^(3^2).
                unary();
                out.add(CalcCalcable.op("^"));
            }
        }

        private void primary() {
            ws();
            char c = peek();
            if (c == 0) fehler();
            if (Character.isDigit(c) || c == '.') {
                Matcher m = ZAHL.matcher(s).region(pos, s.length());
                if (!m.lookingAt()) fehler();
                String z = m.group();
                pos = m.end();
                double d = Double.parseDouble(z);
                CalcErgebnis w;
                // Plain integers of up to 18 digits always fit a long and stay exact; fractions,
                // exponents and longer integers become doubles.
                if (z.matches("\\d+") && z.length() < 19) w = new CalcLong(Long.parseLong(z));
                else w = new CalcDouble(d);
                // A unit keeps the value and attaches itself to it ("316mV" is 316 with mV), while
                // a bare prefix scales the value ("2k" gives the double 2000.0).
                Object eh = einheit(true);
                if (eh instanceof Einheit) w = new CalcDoubleEinheit(d, (Einheit) eh);
                else if (eh instanceof Double) w = new CalcDouble(d * (Double) eh);
                out.add(CalcCalcable.zahl(w));
            } else if (c == '"') {
                // Text runs to the next quote, without escapes; an unclosed quote is an error.
                int e = s.indexOf('"', pos + 1);
                if (e < 0) fehler();
                out.add(CalcCalcable.zahl(new CalcString(s.substring(pos + 1, e))));
                pos = e + 1;
            } else if (c == '(') {
                pos++;
                expr();
                ws();
                if (peek() != ')') fehler();
                pos++;
                // Bare prefixes are off here, so in "(a+b)k" k becomes a variable factor; a unit,
                // as in "(a+b)mV", emits 1 mV and *.
                Object eh = einheit(false);
                if (eh != null) {
                    out.add(CalcCalcable.zahl(eh instanceof Einheit ? new CalcDoubleEinheit(1, (Einheit) eh) : new CalcDouble((Double) eh)));
                    out.add(CalcCalcable.op("*"));
                }
            } else if (c == '[') {
                pos++;
                out.add(CalcCalcable.vektor(liste(']')));
            } else if (Character.isLetter(c) || c == '%' || c == '_') {
                int st = pos++;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) pos++;
                String name = s.substring(st, pos);
                // Only a '(' directly after the name makes a call: "f (x)" is the variable f times
                // x.
                if (peek() == '(') {
                    pos++;
                    out.add(CalcCalcable.func(name, liste(')')));
                } else out.add(CalcCalcable.var(name));
            } else fehler();
        }

        /** Comma-separated expressions up to the closing character; returns their number. */
        private int liste(char ende) {
            ws();
            if (peek() == ende) {
                pos++;
                return 0;
            }
            int n = 0;
            while (true) {
                expr();
                n++;
                ws();
                // A comma must be followed by an expression, so "f(a,)" fails in primary.
                if (peek() == ',') pos++;
                else if (peek() == ende) {
                    pos++;
                    return n;
                } else fehler();
            }
        }

        /**
         * A unit (Einheit) or an SI prefix factor (Double) written directly after a number or ")":
         * the longest text that is a unit and is not followed by a letter; null if there is none.
         * Only the prefixes T G M k u µ n p stand alone ("2k"), the others would hide variables ("2a").
         */
        private Object einheit(boolean prefix) {
            Matcher m = EINHEIT.matcher(s).region(pos, s.length());
            if (!m.lookingAt()) return null;
            String lauf = m.group();
            for (int k = lauf.length(); k > 0; k--) {
                String t = lauf.substring(0, k);
                char last = t.charAt(k - 1);
                // A candidate may not end in / * ^ or -. In "3m/x", where "m/x" is no unit, only
                // "m" is taken and the '/' stays an operator.
                if (!Character.isLetterOrDigit(last) && last != '\u00b2' && last != '\u00b3') continue;
                // A letter right after the candidate would split a word: in "2mab" neither "ma"
                // nor "m" is taken, and mab stays a variable.
                if (k < lauf.length() && Character.isLetter(lauf.charAt(k))) continue;
                Double p = prefix && PREFIXE.contains(t) ? EinheitenParser.getPrefixFaktor(t) : null;
                try {
                    // A unit wins over a prefix: "2m" is 2 metres, while "2M", which is no unit,
                    // becomes 2.0E6.
                    Einheit e = EinheitenParser.parseSIEinheit(t);
                    pos += k;
                    return e;
                } catch (RuntimeException ex) {
                    if (p != null) {
                        pos += k;
                        return p;
                    }
                }
            }
            return null;
        }
    }
}
