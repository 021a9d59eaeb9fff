package at.letto.tools;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

/** JSON conversion through JSON-B (javax.json.bind, provided by the Java EE server). */
public class JSON {

    private static Jsonb jsonb;

    private static synchronized Jsonb jsonb() {
        if (jsonb == null) jsonb = JsonbBuilder.create();
        return jsonb;
    }

    /** The object of this class read from the JSON text. */
    public static <T> T jsonToObj(String json, Class<T> cls) {
        return jsonb().fromJson(json, cls);
    }

    /** The object as JSON text. */
    public static String objToJson(Object obj) {
        return jsonb().toJson(obj);
    }
}
