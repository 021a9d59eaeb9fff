package plugins;

/**
 * A plugin whose input is an image the student clicks on; LEwidth and LEheight are the size of
 * that image in the plugin's own coordinates.
 */
public abstract class QuestionPluginLE extends QuestionPlugin {

    private static final long serialVersionUID = 1L;

    protected int LEwidth = 1000;
    protected int LEheight = 1000;

    public QuestionPluginLE(String name, String params) {
        super(name, params);
    }

    public int getLEwidth() {
        return LEwidth;
    }

    public int getLEheight() {
        return LEheight;
    }
}
