/*
 * Pairs a labelled feature's key with its JSON entry; getLabel throws JSONException when the entry
 * has no "label".
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A labelled feature (type "1001") of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class LabeledItem {
    private final String key;
    private final JSONObject config;

    public LabeledItem(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getName() {
        return key;
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }
}
