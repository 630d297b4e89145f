package com.obterex.sdk.social;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A player's profile on a social platform. Email and gender may be null when the platform does
 * not give them.
 */
public class SocialUser {

    private String platformId;
    private String name;
    private String email;
    private String gender;
    private String pictureUrl;

    /**
     * No argument is checked, and any of them may be null.
     */
    public SocialUser(String platformId, String name, String email, String gender, String pictureUrl) {
        this.platformId = platformId;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.pictureUrl = pictureUrl;
    }

    /**
     * The profile in the same form as a friend sent to the game: id, name, pic, and email and
     * gender when known.
     * @return The profile as JSON
     */
    public JSONObject toJson() {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", platformId);
        map.put("name", name);
        map.put("pic", pictureUrl);
        // Email and gender are left out rather than put as null, so a reader can test for the key.
        if (email != null) {
            map.put("email", email);
        }
        if (gender != null) {
            map.put("gender", gender);
        }
        return new JSONObject(map);
    }
}
