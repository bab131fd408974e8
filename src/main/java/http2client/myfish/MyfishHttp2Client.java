/*
 * Keeps one HTTP/2 connection to a fixed host and port and posts JSON requests over it. connect
 * builds a fresh pipeline and waits for the server's SETTINGS, and login then posts a JWT signed
 * with the secret key. A post made while the channel is missing or unwritable is either dropped
 * or, when queuing is asked for, added to a bounded queue. A task on a single-thread executor then
 * reconnects, logs in and resends the queue. close shuts down the executor, channel and event loop
 * group.
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;
import http2client.myfish.util.Jwt;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.HttpConversionUtil;
import io.netty.util.CharsetUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MyfishHttp2Client {

    /**
     * Decoded as US-ASCII text when login signs the token.
     */
    private byte[] _SECRET_KEY;

    EventLoopGroup _worker_group;
    Channel _channel;
    Http2ClientInitializer _initializer;
    /**
     * The most posts the queue keeps; on overflow the oldest are dropped.
     */
    int queueCapacity;
    /**
     * In the shown code this queue is only touched inside executor tasks.
     */
    ConcurrentLinkedQueue<PendingMessage> messageQueue;
    /**
     * One thread, so reconnect tasks run one after another in the order they were submitted.
     */
    ExecutorService executorService;

    /**
     * Kept so that reconnects from queued posts reuse the listener of the last connect.
     */
    IOnReceiveResponse onReceiveResponse;

    String currentHost;
    int currentPort;

    String name;
    String pwd;
    String role;

    public final static Map<CharSequence, Object> DEFAULT_HEADER;

    static {
        HashMap<CharSequence, Object> map = new HashMap<>();
        // The scheme extension header gives the HTTP-to-HTTP/2 conversion a value for the :scheme
        // pseudo-header.
        map.put(HttpConversionUtil.ExtensionHeaderNames.SCHEME.text(), HttpScheme.HTTP.name());
        map.put(HttpHeaderNames.CONTENT_TYPE, "application/json");
        DEFAULT_HEADER = Collections.unmodifiableMap(map);
    }

    public MyfishHttp2Client(String host, int port, byte[] secretKey,
                             String name, String pwd, String role) {
        // Created once and shared by every connect until close shuts it down.
        _worker_group = new NioEventLoopGroup();
        this.name = name;
        this.role = role;
        this.pwd = pwd;
        messageQueue = new ConcurrentLinkedQueue<>();
        executorService = Executors.newSingleThreadExecutor();
        queueCapacity = 3;
        currentHost = host;
        currentPort = port;
        _SECRET_KEY = secretKey;
    }

    /***
     * Creates a client with a custom capacity for messages pending while disconnected
     * @param host
     * @param port
     * @param queueCapacity
     */
    public MyfishHttp2Client(String host, int port, byte[] secretKey, String name, String pwd, String role, int queueCapacity) {
        this(host, port, secretKey, name, pwd, role);
        // A zero or negative capacity is rejected; the other constructor defaults the capacity to
        // 3.
        if (queueCapacity <= 0)
            throw new IllegalArgumentException("Invalid queue capacity, queue size = " + queueCapacity);

        this.queueCapacity = queueCapacity;
    }

    /**
     * Each call builds a new bootstrap and initializer on the same event loop group and replaces
     * _channel, closing the one before. It returns false with _channel closed, after printing the
     * stack trace, if connecting fails or no SETTINGS frame arrives within 10 seconds.
     */
    public boolean connect(IOnReceiveResponse onReceiveResponse) {
        Bootstrap b = new Bootstrap();
        b.group(_worker_group);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        b.remoteAddress(currentHost, currentPort);

        // Stored before building the initializer, so that later reconnects from queued posts pass
        // the same listener.
        this.onReceiveResponse = onReceiveResponse;
        _initializer = new Http2ClientInitializer(onReceiveResponse);
        b.handler(_initializer);

        try {
            // Start the client, after closing the channel of an earlier connect.
            if (_channel != null)
                _channel.close();
            // sync throws if the TCP connect fails, which lands in the catch below.
            _channel = b.connect().sync().channel();
            // Wait for the server's initial SETTINGS frame.
            _initializer.settingsHandler().awaitSettings(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (_channel != null)
                _channel.close();
            return false;
        }

        System.out.println("Connected to [" + currentHost + ':' + currentPort + ']');

        return true;
    }

    /**
     * The login goes out with putToQueue false, so when disconnected it is not queued and only a
     * message is printed.
     */
    public void login() {
        if (isConnected()) {
            GameServerLoginPayload payload = new GameServerLoginPayload(name, pwd, role);
            String jsonStr = JsonHelper.toJson(payload);
            // The JSON payload is wrapped in a token signed with the key bytes read as ASCII text.
            Jwt jwt = new Jwt(jsonStr);
            jwt.buildSignature(new String(_SECRET_KEY, StandardCharsets.US_ASCII));
            String content = jwt.toJson();
            post("/", content, false);
        }
        else
            System.out.println("Login failed - Unable to connect");
    }

    /**
     * Counts a channel as connected only while it accepts writes; with no channel yet, before the
     * first connect, it gives false.
     */
    public boolean isConnected() {
        if (_channel == null) return false;
        else {
            if (_channel.isWritable()) return true;
            else return false;
        }
    }

    public void post(String path, String content, boolean putToQueue) {
        // Builds a new mutable map on each call, with the same entries as DEFAULT_HEADER; the
        // default callback prints the send result.
        HashMap<CharSequence, Object> headers = new HashMap<>();
        headers.put(HttpConversionUtil.ExtensionHeaderNames.SCHEME.text(), HttpScheme.HTTP.name());
        headers.put(HttpHeaderNames.CONTENT_TYPE, "application/json");

        post(path, content, headers, IOnOperationComplete.DEFAULT, putToQueue);
    }

    /***
     * Send post request to server
     * @param path
     * @param content
     */
    public void post(String path, String content, Map<CharSequence, Object> headers,
                     IOnOperationComplete onOperationComplete, boolean putToQueue) {
        if (!isConnected()) {
            // Without queuing, the post is simply dropped.
            if (!putToQueue) {
                System.out.println("Post message: Connection is not available, not adding to queue");
                return;
            }
            System.out.println("Post message: Unable to connect - trying to add message to queue");

            final PendingMessage pendingMessage = new PendingMessage(path, content, headers, onOperationComplete);

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    messageQueue.offer(pendingMessage);
                    System.out.println("Successfully adding message to queue");
                    // Trims the queue to capacity from the front. With capacity 3 and three
                    // messages waiting, a fourth offer makes four, and one poll drops the oldest.
                    while (messageQueue.size() > 0 && messageQueue.size() > queueCapacity) {
                        messageQueue.poll();
                        System.out.println("Queue full, the earliest message was popped");
                    }
                    System.out.println("Prepare to connect...");
                    // Every task reconnects, even if an earlier task already did, and connect
                    // closes the previous channel first.
                    boolean connectResult = connect(onReceiveResponse);
                    if (connectResult) {
                        System.out.println("Connect success, prepare to login");
                        // Login is written before the queued messages, and a one-second pause
                        // follows before the queue is drained.
                        login();

                        System.out.println("Prepare to send message from queue...");
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception e) { e.printStackTrace(); }

                        while (!messageQueue.isEmpty()) {
                            PendingMessage message = messageQueue.poll();
                            // Resent with putToQueue false, so if the channel is unwritable again
                            // these messages are dropped rather than requeued.
                            post(message);
                        }
                    }
                    else
                        System.out.println("Unable to connect");
                }
            });

            return;
        }

        // An HTTP/1.1 request object that the connection handler turns into HTTP/2 frames; null
        // content throws a NullPointerException here.
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, path,
                Unpooled.wrappedBuffer(content.getBytes(CharsetUtil.UTF_8)));

        // A null header map sends the request without these headers.
        if (headers != null) {
            for (Map.Entry<CharSequence, Object> entry : headers.entrySet()) {
                request.headers().add(entry.getKey(), entry.getValue());
            }
        }
        // The write is asynchronous, and the listener runs when it completes, whether it succeeded
        // or failed.
        ChannelFuture f = _channel.writeAndFlush(request);
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture channelFuture) throws Exception {
                if (onOperationComplete != null) {
                    onOperationComplete.onOperationComplete(channelFuture);
                }
            }
        });
    }

    private void post(PendingMessage message) {
        post(message.path, message.content, message.headers, message.iOnOperationComplete, false);
    }

    /**
     * The executor stops first, interrupting a running reconnect task and dropping waiting ones.
     * Then the channel closes and the group shuts down.
     */
    public void close() {
        executorService.shutdownNow();
        if (_channel != null)
            _channel.close();
        _worker_group.shutdownGracefully();
    }
}
