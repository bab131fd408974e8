/*
 * Sets up each new client socket channel for HTTP/2. Outgoing HTTP/1-style requests become HTTP/2
 * frames, and incoming frames become FullHttpResponse and Http2Settings objects. Those objects
 * flow on to the settings and response handlers added after the connection handler. The two
 * handlers it creates are kept so the caller can wait for SETTINGS and reach the response handler.
 */
package http2client.myfish;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.DelegatingDecompressorFrameListener;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2ConnectionHandler;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.handler.logging.LogLevel;

public class Http2ClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * One frame logger shared by every channel, logging each frame at INFO level.
     */
    private static final Http2FrameLogger _logger = new Http2FrameLogger(LogLevel.INFO, Http2ClientInitializer.class);
    private Http2ConnectionHandler _connection_handler;
    private HttpResponseHandler _response_handler;
    private Http2SettingsHandler _settings_handler;
    private IOnReceiveResponse _onReceiveResponse;

    public Http2ClientInitializer(IOnReceiveResponse onReceiveResponse) {
        _onReceiveResponse = onReceiveResponse;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // false makes this the client side of the connection.
        final Http2Connection connection = new DefaultHttp2Connection(false);
        // Inbound bodies are decompressed, then aggregated into full responses of at most 10000
        // bytes. propagateSettings passes the server's SETTINGS on as Http2Settings messages,
        // which the settings handler waits for.
        _connection_handler = new HttpToHttp2ConnectionHandlerBuilder()
                .connection(connection)
                .frameListener(new DelegatingDecompressorFrameListener(connection,
                        new InboundHttp2ToHttpAdapterBuilder(connection)
                                .maxContentLength(10000)
                                .propagateSettings(true)
                                .build()))
                .frameLogger(_logger)
                .build();
        _settings_handler = new Http2SettingsHandler(ch.newPromise());
        _response_handler = new HttpResponseHandler(_onReceiveResponse);
        final ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(_connection_handler);
        pipeline.addLast(_settings_handler);
        pipeline.addLast(_response_handler);
    }

    /**
     * Both getters return null until initChannel has run for a channel.
     */
    public HttpResponseHandler responseHandler() {
        return _response_handler;
    }

    public Http2SettingsHandler settingsHandler() {
        return _settings_handler;
    }
}
