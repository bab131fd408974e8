package http2client.myfish;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http2.Http2Settings;

import java.util.concurrent.TimeUnit;

/**
 * Completes its promise on the first SETTINGS message and then leaves the pipeline, so later
 * SETTINGS go on downstream.
 */
public class Http2SettingsHandler extends SimpleChannelInboundHandler<Http2Settings> {
    private final ChannelPromise _promise;

    public Http2SettingsHandler(ChannelPromise promise) {
        _promise = promise;
    }

    /**
     * Wait for the first SETTINGS frame from the server to be received.
     * @param timeout Time to wait
     * @param unit {@link java.util.concurrent.TimeUnit} for {@code timeout}
     * @throws Exception if timeout or other failure occurs
     */
    public void awaitSettings(long timeout, TimeUnit unit) throws Exception {
        // Thread interrupts do not end the wait. A timeout raises IllegalStateException, and a
        // failed promise is rethrown with its cause.
        if (!_promise.awaitUninterruptibly(timeout, unit)) {
            throw new IllegalStateException("Timed out waiting for settings");
        }
        if (!_promise.isSuccess()) {
            throw new RuntimeException(_promise.cause());
        }
    }

    /**
     * Removing itself keeps setSuccess from running twice, which would throw on an already
     * completed promise.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Http2Settings msg) throws Exception {
        // SETTINGS frame received.
        _promise.setSuccess();

        // Only care about the first settings message
        ctx.pipeline().remove(this);
    }
}
