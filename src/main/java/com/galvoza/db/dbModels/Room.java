/*
 * Holds one room of a mesh, with its name, space and type, keyed by a mesh id passed in by the
 * caller. Helpers turn the name into title case and map the type to a drawable resource or an icon
 * name. Both icon methods first normalize type in place to lower case, with underscores replaced
 * by spaces, so getType returns the normalized value after either is called.
 */
package com.galvoza.db.dbModels;

import com.galvoza.bratelor.R;

import org.json.JSONObject;

public class Room {
    private String meshId;

    /**
     * Upper-cases the first letter of each space-separated word and rejoins the words with single
     * spaces, so "living  room" becomes "Living Room". An empty string comes back unchanged and a
     * single character is upper-cased.
     */
    public static String toTitleCase(String str) {
        if(str.isEmpty()) {
            return str;
        }
        if(str.length() == 1) {
            return str.toUpperCase();
        }
        String[] words = str.split(" ");
        StringBuilder curString = new StringBuilder();
        for(String word: words) {
            if(!word.isEmpty()) {
                curString.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
            }
        }
        return curString.toString().trim();
    }

    /**
     * Falls back to the type when there is no name. A one-character name is returned as it is,
     * unlike toTitleCase; longer names are capitalized word by word, e.g. "dining room" to "Dining
     * Room".
     */
    public String getDisplayName() {
        if(this.name == null || this.name.isEmpty()) {
            return this.type;
        }
        if(this.name.length() == 1) {
            return this.name;
        }
        String[] words = this.name.split(" ");
        StringBuilder curString = new StringBuilder(this.name.length());
        for(String word: words) {
            if(!word.isEmpty()) {
                curString.append(word.substring(0, 1).toUpperCase()).append(word.substring(1)).append(' ');
            }
        }
        return curString.toString().trim();
    }

    private String name;

    private String space;

    private String type;

    public String getMeshId() {
        return this.meshId;
    }

    /**
     * The mesh id also serves as this room's id.
     */
    public String getId() {
        return this.meshId;
    }

    /**
     * Sets type to an empty string so that the icon methods, which call toLowerCase on it, work
     * before setType is called.
     */
    public Room(String meshId, String name) {
        this.meshId = meshId;
        this.name = name;
        this.type = "";
    }

    public String getName() {
        return this.name;
    }

    public String getSpace() {
        return this.space;
    }

    /**
     * "Living_Room" normalizes to "living room" and gives the living_room drawable. Any type not
     * listed, including an empty one, gives balcony.
     */
    public int getIconResId() {
        this.type = this.type.toLowerCase();
        if(this.type.contains("_")) {
            this.type = this.type.replaceAll("_", " ");
        }
        int icon_id = R.drawable.balcony;
        switch(this.type) {
            case "balcony":
                icon_id = R.drawable.balcony;
                return icon_id;
            case "kitchen":
                icon_id = R.drawable.kitchen;
                return icon_id;
            case "study room":
                icon_id = R.drawable.study_room;
                return icon_id;
            case "dining room":
                icon_id = R.drawable.dining_room;
                return icon_id;
            case "hallway":
                icon_id = R.drawable.hallway;
                return icon_id;
            case "bedroom":
                icon_id = R.drawable.bedroom;
                return icon_id;
            case "living room":
                icon_id = R.drawable.living_room;
        }
        return icon_id;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Maps the normalized type to an index from 1 to 7, or 0 when nothing matches; e.g.
     * "STUDY_ROOM" gives "ic_sha_dash_6".
     */
    public String getIconName() {
        this.type = this.type.toLowerCase();
        if(this.type.contains("_")) {
            this.type = this.type.replaceAll("_", " ");
        }
        int icon_index = 0;
        switch (this.type) {
            case "living room":
                icon_index = 1;
                break;
            case "balcony":
                icon_index = 7;
                break;
            case "bedroom":
                icon_index = 2;
                break;
            case "kitchen":
                icon_index = 3;
                break;
            case "dining room":
                icon_index = 4;
                break;
            case "hallway":
                icon_index = 5;
                break;
            case "study room":
                icon_index = 6;
        }
        return "ic_sha_dash_" + icon_index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * name and space are required, and a missing one throws JSONException unchecked. type defaults
     * to an empty string, and meshId comes from the caller, not the JSON.
     */
    public Room(String meshId, JSONObject room) {
        try {
            this.meshId = meshId;
            this.name = room.getString("name");
            this.space = room.getString("space");
            this.type = room.optString("type");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
