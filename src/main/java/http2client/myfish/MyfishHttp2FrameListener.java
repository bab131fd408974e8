/*
 * Implements every callback of Netty's Http2FrameListener with no action, so any frame passed to
 * it is ignored.
 */
package http2client.myfish;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.Http2Exception;
import io.netty.handler.codec.http2.Http2Flags;
import io.netty.handler.codec.http2.Http2FrameListener;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;

public class MyfishHttp2FrameListener implements Http2FrameListener {
    /**
     * The return value counts the bytes processed for flow control. Returning 0 reports none of
     * this frame's data or padding as consumed, so the window is not credited back for it.
     */
    @Override
    public int onDataRead(ChannelHandlerContext ctx, int streamId,
                          ByteBuf data, int padding, boolean endOfStream) throws Http2Exception {
        return 0;
    }

    /**
     * Headers without priority fields are ignored.
     */
    @Override
    public void onHeadersRead(ChannelHandlerContext ctx, int streamId, Http2Headers headers,
                              int padding, boolean endOfStream) throws Http2Exception {

    }

    /**
     * Headers that also carry priority fields are ignored, like the other overload.
     */
    @Override
    public void onHeadersRead(ChannelHandlerContext ctx, int streamId,
                              Http2Headers headers, int streamDependency, short weight,
                              boolean exclusive, int padding, boolean endOfStream) throws Http2Exception {

    }

    @Override
    public void onPriorityRead(ChannelHandlerContext ctx, int streamId,
                               int streamDependency, short weight, boolean exclusive)
            throws Http2Exception {}

    @Override
    public void onRstStreamRead(ChannelHandlerContext ctx, int streamId, long errorCode)
            throws Http2Exception {}

    @Override
    public void onSettingsAckRead(ChannelHandlerContext ctx) throws Http2Exception {}

    /**
     * Server SETTINGS are dropped here; the client's wait for SETTINGS relies on Http2Settings
     * messages passed on by the inbound adapter, not on this listener.
     */
    @Override
    public void onSettingsRead(ChannelHandlerContext ctx, Http2Settings settings)
            throws Http2Exception {}

    @Override
    public void onPingRead(ChannelHandlerContext ctx, long data) throws Http2Exception {

    }

    @Override
    public void onPingAckRead(ChannelHandlerContext ctx, long data) throws Http2Exception {

    }

    @Override
    public void onPushPromiseRead(ChannelHandlerContext ctx, int streamId,
                                  int promisedStreamId, Http2Headers headers, int padding) throws Http2Exception {

    }

    /**
     * GOAWAY frames, with their last stream id, error code and debug data, are ignored.
     */
    @Override
    public void onGoAwayRead(ChannelHandlerContext ctx, int lastStreamId, long errorCode,
                             ByteBuf debugData) throws Http2Exception {
    }

    @Override
    public void onWindowUpdateRead(ChannelHandlerContext ctx, int streamId, int windowSizeIncrement)
            throws Http2Exception {

    }

    /**
     * Frames of unknown type are ignored as well.
     */
    @Override
    public void onUnknownFrame(ChannelHandlerContext ctx, byte frameType, int streamId, Http2Flags flags, ByteBuf payload) throws Http2Exception {

    }
}
