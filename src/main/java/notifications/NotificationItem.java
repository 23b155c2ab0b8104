/*
 * Holds one notification parsed once from its cloud JSON. Every field except read and hasHistory
 * is fixed at construction. hasHistory is never read from the JSON, so it stays false until
 * setHasHistory is called.
 */
package notifications;

import org.json.JSONObject;

/**
 * One notification as the cloud lists it: {id, udid, type, category, data:{title, thing_model,
 * type, sharing_user_name, cta}, created_at ("yyyy-MM-dd HH:mm:ss", UTC), read}. An action is
 * pending while the notification carries a call to action (data.cta).
 */
public class NotificationItem {
    private final String id, udid, category, createdAt;
    private final int type;
    private final JSONObject data;
    private boolean read, hasHistory;

    public NotificationItem(JSONObject json) {
        id = json.optString("id");
        udid = json.optString("udid");
        type = json.optInt("type");
        // A notification without a category reads as "0".
        category = json.optString("category", "0");
        data = json.optJSONObject("data");
        // A missing or JSON-null created_at gives null rather than text, so callers must check for
        // null.
        createdAt = json.isNull("created_at") ? null : json.optString("created_at");
        read = json.optBoolean("read");
    }

    public String getId() { return id; }

    public String getUdid() { return udid; }

    public int getType() { return type; }

    public String getCategory() { return category; }

    public JSONObject getData() { return data; }

    public String getCreatedAt() { return createdAt; }

    public boolean isRead() { return read; }

    public void setRead(boolean read) { this.read = read; }

    /**
     * False when data is absent or not an object, and when cta is missing or empty.
     */
    public boolean isActionPending() { return data != null && !data.optString("cta").isEmpty(); }

    public boolean hasHistory() { return hasHistory; }

    public void setHasHistory(boolean hasHistory) { this.hasHistory = hasHistory; }
}
