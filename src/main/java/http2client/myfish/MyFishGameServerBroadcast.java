/*
 * A chat broadcast from a user to a receiver group, built from its four values or parsed from JSON
 * through JsonHelper, and read through its getters.
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;

public class MyFishGameServerBroadcast {
    /***
     * user name and user ID
     */
    long uid;
    String name;

    /***
     * Content for broadcast
     */
    String content;

    /***
     * Receiver group ID
     */
    long to_gid;

    /***
     * Standard getters
     */
    public long getUserID() { return uid; }
    public String getUserName() { return name; }
    public String getContent() { return content; }
    public long getReceivedGroupID() { return to_gid; }

    /**
     * Argument order is user id, user name, content, then group id.
     */
    public MyFishGameServerBroadcast(long u_id, String u_name, String content, long to_gid) {
        this.uid = u_id;
        this.name = u_name;
        this.content = content;
        this.to_gid = to_gid;
    }

    /**
     * Returns null, after printing the input and the exception, when parsing fails.
     */
    public static MyFishGameServerBroadcast fromJson(String json) {
        MyFishGameServerBroadcast broadcast_msg = null;

        try {
            broadcast_msg = JsonHelper.fromJson(json, MyFishGameServerBroadcast.class);
        }
        catch (Exception ex) {
            System.out.println("Bad json: " + json);
            System.out.println("Parse json exception: " + ex);
        }
        return broadcast_msg;
    }
}
