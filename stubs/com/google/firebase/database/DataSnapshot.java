/* Stand-in for the Firebase Realtime Database client, which no registry here serves: see FirebaseDatabase. */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The value at a path, as the JSON text that the server gave for it. */
public class DataSnapshot {
    private final String json;

    DataSnapshot(String json) {
        this.json = json;
    }

    /** The value as the given class, or null when the path holds nothing or a value of another type. */
    public <T> T getValue(Class<T> valueType) {
        try {
            Object value = new JSONTokener(json).nextValue();
            return value != JSONObject.NULL && valueType.isInstance(value) ? valueType.cast(value) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
