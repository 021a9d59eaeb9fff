package at.letto.dto;

/** Art einer Meldung. */
public enum MsgType {
    OK, ERROR
}
