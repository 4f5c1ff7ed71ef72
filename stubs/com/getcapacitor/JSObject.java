// Stand-in for the web bridge's JSON object (Capacitor's com.getcapacitor.JSObject, not served by
// any registry here): a JSONObject whose put methods throw no checked exception and chain.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    /** A null value removes the key, as in JSONObject. A rejected name or value is left out. */
    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
