/*
 * Envelope that pairs a service id with a JSON string; Main nests a serialized broadcast in it and
 * then serializes the whole message again.
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;

public class MyFishServiceMsg {

    /***
     * Service ID
     */
    public static final int _GAME_ACTION_LOG = 1;
    /**
     * Id that Main uses when sending broadcasts.
     */
    public static final int _BROADCAST_CHAT_GROUP = 2;

    int msg_id;

    /***
     * The json content or string for sent/received data
     */
    String json;
    public MyFishServiceMsg(int msg_id, String json) {
        this.msg_id = msg_id;
        this.json = json;
    }

    /***
     * Standard getters
     */
    public int getMsgID() { return msg_id; }
    public String getJsonContent() {
        return json;
    }

    /**
     * Returns null, after printing the input and exception, on a parse failure. The inner json
     * stays a string and must be parsed separately.
     */
    public static MyFishServiceMsg fromJson(String json) {
        MyFishServiceMsg service_msg = null;

        try {
            service_msg = JsonHelper.fromJson(json, MyFishServiceMsg.class);
        }
        catch (Exception ex) {
            System.out.println("Bad json: " + json);
            System.out.println("Parse json exception: " + ex);
        }
        return service_msg;
    }
}
