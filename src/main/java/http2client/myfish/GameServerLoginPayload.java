/*
 * Holds the name, password and role the game server logs in with, built from given values or
 * defaults, converted to and from JSON through JsonHelper, and checked against the defaults by
 * isFromGameServer.
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;

public class GameServerLoginPayload {
    String name;
    String pwd;
    String role;

    /**
     * Uses the same three values that isFromGameServer checks, so a payload built here passes that
     * check.
     */
    public GameServerLoginPayload() {
        this.name = "myfish.gameserver";
        this.pwd = "PASSWORD_PLACEHOLDER";
        this.role = "master";
    }

    public GameServerLoginPayload(String name, String pwd, String role) {
        this.name = name;
        this.pwd = pwd;
        this.role = role;
    }

    /***
     * Tools for validate data from game server
     */
    public boolean isFromGameServer() {
        // Each check calls equals on the constant, so a null field gives false rather than a
        // NullPointerException.
        if (!("myfish.gameserver".equals(name)))
            return false;
        if (!("PASSWORD_PLACEHOLDER".equals(pwd)))
            return false;
        if (!("master".equals(role)))
            return false;
        return true;
    }

    /**
     * Returns null, after printing the input and the exception, when parsing fails.
     */
    public static GameServerLoginPayload fromJson(String json) {
        GameServerLoginPayload login_payload = null;

        try {
            login_payload = JsonHelper.fromJson(json, GameServerLoginPayload.class);
        }
        catch (Exception ex) {
            System.out.println("Bad json: " + json);
            System.out.println("Parse json exception: " + ex);
        }
        return login_payload;
    }
}
