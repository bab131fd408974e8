/*
 * Stand-in for the myfish service, which can't be had here. It is not that service: it answers
 * the client's login and chat broadcasts over HTTP/2 cleartext (prior knowledge) on loopback,
 * checking them with the project's own helpers, so that the client's jobs can run and be tested.
 */
package http2client.myfish;

import http2client.myfish.util.Jwt;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.DefaultHttp2Connection;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.handler.codec.http2.HttpToHttp2ConnectionHandlerBuilder;
import io.netty.handler.codec.http2.InboundHttp2ToHttpAdapterBuilder;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class MyfishServiceStub {
    private final EventLoopGroup _group = new NioEventLoopGroup();
    private final Channel _channel;

    /** Binds to loopback on port, or on a free port when port is 0. */
    public MyfishServiceStub(int port) throws InterruptedException {
        _channel = new ServerBootstrap()
                .group(_group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        Http2Connection connection = new DefaultHttp2Connection(true);
                        ch.pipeline().addLast(new HttpToHttp2ConnectionHandlerBuilder()
                                .connection(connection)
                                .frameListener(new InboundHttp2ToHttpAdapterBuilder(connection)
                                        .maxContentLength(10000)
                                        .build())
                                .build(), new Session());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        System.out.println("myfish stand-in listening on " + _channel.localAddress());
    }

    public int port() {
        return ((InetSocketAddress) _channel.localAddress()).getPort();
    }

    public void stop() {
        _channel.close().syncUninterruptibly();
        _group.shutdownGracefully();
    }

    public static void main(String... args) throws InterruptedException {
        MyfishServiceStub stub = new MyfishServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : Main._PORT);
        stub._channel.closeFuture().sync();
    }

    /** One per connection: it counts as logged in after a valid login. */
    private static class Session extends SimpleChannelInboundHandler<FullHttpRequest> {
        private boolean _logged_in;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            String body = request.content().toString(CharsetUtil.UTF_8);
            System.out.println("myfish stand-in got " + request.method() + " " + request.uri() + " " + body);

            HttpResponseStatus status;
            String answer;
            Jwt jwt = Jwt.fromJson(body);
            if (jwt != null && jwt.getPayload() != null) {
                GameServerLoginPayload login = GameServerLoginPayload.fromJson(jwt.getPayload());
                if (jwt.isValidJwt(Main._SECRET_KEY) && login != null && login.isFromGameServer()) {
                    _logged_in = true;
                    status = HttpResponseStatus.OK;
                    answer = "Logged in as " + login.name;
                } else {
                    status = HttpResponseStatus.UNAUTHORIZED;
                    answer = "Login refused for " + (login == null ? null : login.name);
                }
            } else if (!_logged_in) {
                status = HttpResponseStatus.UNAUTHORIZED;
                answer = "Not logged in, dropped: " + body;
            } else {
                MyFishServiceMsg msg = MyFishServiceMsg.fromJson(body);
                MyFishGameServerBroadcast broadcast = msg == null || msg.getMsgID() != MyFishServiceMsg._BROADCAST_CHAT_GROUP
                        ? null : MyFishGameServerBroadcast.fromJson(msg.getJsonContent());
                if (broadcast == null) {
                    status = HttpResponseStatus.BAD_REQUEST;
                    answer = "Unknown message: " + body;
                } else {
                    status = HttpResponseStatus.OK;
                    answer = "Broadcast from " + broadcast.getUserName() + " (uid " + broadcast.getUserID()
                            + ") to group " + broadcast.getReceivedGroupID() + ": " + broadcast.getContent();
                }
            }

            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(answer, CharsetUtil.UTF_8));
            String streamId = HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text().toString();
            response.headers().set(streamId, request.headers().get(streamId));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
            ctx.writeAndFlush(response);
        }
    }
}
