/*
 * Pairs a level feature's key with its JSON entry; only the key is read back, through getName.
 */
package app.model;

import org.json.JSONObject;

/**
 * A level feature (type "1000") of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class LevelProperty {
    private final String key;
    private final JSONObject config;

    public LevelProperty(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getName() {
        return key;
    }
}
