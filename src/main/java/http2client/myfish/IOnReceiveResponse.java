/*
 * Callbacks through which HttpResponseHandler passes decoded responses: handleResponse for those
 * with a stream id, onReceivedUnexpectedMessage for the rest.
 */
package http2client.myfish;

import io.netty.handler.codec.http.FullHttpResponse;

public interface IOnReceiveResponse {
    /**
     * The default ignores normal responses and prints unexpected ones to standard error.
     */
    public static final IOnReceiveResponse DEFAULT = new IOnReceiveResponse() {
        @Override
        public void handleResponse(FullHttpResponse response, int status, String content) {
        }

        @Override
        public void onReceivedUnexpectedMessage(FullHttpResponse msg) {
            System.err.println("http2client.myfish.HttpResponseHandler unexpected message received: " + msg);
        }
    };

    void handleResponse(FullHttpResponse response, int status, String content);
    void onReceivedUnexpectedMessage(FullHttpResponse msg);
}
