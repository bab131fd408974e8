/*
 * Runs a console demo against a local server. It connects, logs in if connected, then sends one
 * group chat broadcast for each line read from standard input, at most 100 in all. It prints each
 * response and closes the client when done.
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;

public class Main {
    static final String _HOST = "localhost";
    static final int _PORT = 8081;

    /**
     * The key is the Base64 form of an ASCII string, and login turns these bytes back into ASCII
     * text to sign the token.
     */
    public static final byte[] _SECRET_KEY = Base64.encodeBase64Chunked(
            "SECRET_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII));

    public static void main(String... args) {
        System.out.println("Hello Http2 client !");

        // The last argument keeps at most 3 posts waiting while disconnected.
        MyfishHttp2Client client = new MyfishHttp2Client(_HOST, _PORT, _SECRET_KEY,
                "myfish.gameserver",
                "PASSWORD_PLACEHOLDER",
                "master", 3);

        client.connect(new IOnReceiveResponse() {
            @Override
            public void handleResponse(FullHttpResponse response, int status, String content) {
                System.out.println("Respond successfully");
                System.out.println("Status: " + status);
                System.out.println(content);
            }

            @Override
            public void onReceivedUnexpectedMessage(FullHttpResponse response) {
                System.out.println("Unexpected message");
            }
        });

        // connect reports failure by returning false, so login is only tried after a successful
        // connect.
        if (client.isConnected())
            client.login();

        Scanner scanner = new Scanner(System.in);
        int count = 0;
        // Each Enter press sends one broadcast, with count as its user id. Exceptions are printed
        // and the loop goes on, and it stops after 100 sends or at the end of the input.
        while (true) {
            try {
                if (count == 100)
                    break;
                System.out.println(count);
                if (!scanner.hasNextLine())
                    break;
                scanner.nextLine();
                // count++ passes the current value as the user id and then adds one, so the first
                // send uses 0.
                MyFishGameServerBroadcast msg = new MyFishGameServerBroadcast(count++,
                        "admin", "abc", 20);
                MyFishServiceMsg sMsg = new MyFishServiceMsg(MyFishServiceMsg._BROADCAST_CHAT_GROUP,
                        JsonHelper.toJson(msg));
                // true lets a post made while disconnected be queued and start a reconnect.
                client.post("/", JsonHelper.toJson(sMsg), true);
                Thread.sleep(500);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        client.close();
        System.out.println("Http2 client exit !");
    }
}
