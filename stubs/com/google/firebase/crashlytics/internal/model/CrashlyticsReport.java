package com.google.firebase.crashlytics.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Firebase Crashlytics' internal report model CrashlyticsReport (firebase-crashlytics,
 * not served): the report's fields, kept as JSON.
 */
public class CrashlyticsReport {
    private final JSONObject fields;

    public CrashlyticsReport(JSONObject fields) {
        this.fields = fields;
    }

    public JSONObject getFields() {
        return fields;
    }

    /** A copy of this report with one more field. */
    public CrashlyticsReport with(String name, Object value) {
        try {
            return new CrashlyticsReport(new JSONObject(fields.toString()).put(name, value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
