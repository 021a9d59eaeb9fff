package at.letto.math;

/** One statement of a Maxima session and its output. */
public class MaximaLine {

    private final String in;
    private final String out;
    private final boolean error;

    public MaximaLine(String in, String out, boolean error) {
        this.in = in;
        this.out = out;
        this.error = error;
    }

    public String getIn() { return in; }
    public String getOut() { return out; }
    public boolean isError() { return error; }
}
