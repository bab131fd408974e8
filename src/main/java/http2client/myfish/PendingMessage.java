/*
 * Holds one post's path, body, headers and callback while the client waits to reconnect;
 * MyfishHttp2Client reads its package-private fields to resend it.
 */
package http2client.myfish;

import java.util.Map;

public class PendingMessage {
    String path;
    String content;
    Map<CharSequence, Object> headers;
    IOnOperationComplete iOnOperationComplete;

    public PendingMessage(String path, String content, Map<CharSequence, Object> headers, IOnOperationComplete iOnOperationComplete) {
        this.path = path;
        this.content = content;
        this.headers = headers;
        this.iOnOperationComplete = iOnOperationComplete;
    }
}
