package plugins.template;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.PluginHandlerConfig;
import plugins.QuestionPlugin;

/** The bean of the template plugin's config dialog (template/confDial.xhtml): the plugin's config text to edit. */
@Named("confTemplate")
@SessionScoped
public class ConfTemplate implements PluginHandlerConfig, Serializable {

    private static final long serialVersionUID = 1L;

    private String answer = "";

    @Override
    public void setPlugin(QuestionPlugin plugin) {
        answer = plugin.getTempConfig();
    }

    @Override
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
