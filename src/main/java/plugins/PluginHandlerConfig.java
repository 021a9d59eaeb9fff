package plugins;

/**
 * The JSF bean behind the configuration dialog of a plugin: it is handed the plugin being
 * configured and gives back the new configuration text.
 */
public interface PluginHandlerConfig {

    void setPlugin(QuestionPlugin plugin);

    String getAnswer();

}
