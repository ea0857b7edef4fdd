/*
 * Holds one signed-in user's id, name, token and info map, and renders them as one JSON object
 * with info nested inside.
 */
package org.cocos2dx.javascript.MkFramework.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class User {

    private String id;
    private String name;
    private String token;
    private HashMap info;

    /**
     * Replaces all four fields. The info map is kept as passed, so later changes to it show in
     * toString.
     */
    public void setData(String id, String name, String token, HashMap info) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.info = info;
    }

    /**
     * The user as one JSON object: id, name, token and info.
     */
    @Override
    public String toString() {
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        user.put("token", token);
        user.put("info", info);
        return new JSONObject(user).toString();
    }
}
