package at.letto.dto;

/** Ergebnisobjekt zusammen mit einer Meldung. */
public class ObjAndMsg<T> {
    public T obj;
    public Msg msg;

    public ObjAndMsg(T obj, String msg, MsgType type) {
        this.obj = obj;
        this.msg = new Msg(msg, type);
    }
}
