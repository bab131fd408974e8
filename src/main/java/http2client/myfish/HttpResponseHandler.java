/*
 * Receives each full response decoded from HTTP/2. Responses without a stream id header go to the
 * unexpected-message callback, and the rest go to handleResponse with the status code and the
 * UTF-8 body text.
 */
package http2client.myfish;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.CharsetUtil;

/**
 * Process {@link io.netty.handler.codec.http.FullHttpResponse} translated from HTTP/2 frames
 */
public class HttpResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    private IOnReceiveResponse onReceiveResponse;
    public HttpResponseHandler(IOnReceiveResponse onReceiveResponse) {
        this.onReceiveResponse = onReceiveResponse;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception {
        // The HTTP/2-to-HTTP adapter puts the stream id in this extension header, and getInt gives
        // null when it is absent.
        Integer streamId = msg.headers().getInt(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text());

        if (streamId == null) {
            if (onReceiveResponse != null)
                onReceiveResponse.onReceivedUnexpectedMessage(msg);
            return;
        }

        int status = msg.status().code();
        System.out.println("Http response status: " + status);

        // Stays null when the body is empty, so the callback gets null rather than an empty
        // string.
        String payload = null;
        ByteBuf content = msg.content();
        if (content.isReadable()) {
            payload = content.toString(CharsetUtil.UTF_8);
        }
        // SimpleChannelInboundHandler releases msg when this method returns, so the callback must
        // not keep msg or its content for later use.
        if (onReceiveResponse != null)
            onReceiveResponse.handleResponse(msg, status, payload);
    }
}
