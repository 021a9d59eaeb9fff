package melnoRa;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import letto.Conf;

/** The help text of a topic (resource key Help.<topic>), shown in the help dialog or the help page. */
@Named("help")
@SessionScoped
public class HelpBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic = "";
    private String text = "";

    public void loadHelp(String topic) {
        this.topic = topic == null ? "globalhelp" : topic;
        String key = "Help." + this.topic.replace(' ', '_');
        text = Conf.Res(key);
        if (text.equals(key)) text = "Zu " + this.topic + " gibt es keine Hilfe.";
    }

    public String getTopic() {
        return topic;
    }

    public String getText() {
        return text;
    }
}
