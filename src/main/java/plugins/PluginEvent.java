package plugins;

import lombok.Getter;

/** A mouse event on the input image of a plugin; x and y are fractions (0..1) of the image size. */
@Getter
public class PluginEvent {

    public enum TYP { MOUSELEFT, MOUSERIGHT }

    private final double x;
    private final double y;
    private final TYP type;

    public PluginEvent(double x, double y, TYP type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
