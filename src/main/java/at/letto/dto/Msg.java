package at.letto.dto;

import lombok.Getter;
import lombok.Setter;

/** Meldung mit Text und Art als Ergebnis einer Service-Operation. */
@Getter
@Setter
public class Msg {
    private String text;
    private MsgType type;

    public Msg(String text, MsgType type) {
        this.text = text;
        this.type = type;
    }

    /** true, wenn die Meldung keinen Fehler anzeigt. */
    public boolean isOk() {
        return type == MsgType.OK;
    }
}
