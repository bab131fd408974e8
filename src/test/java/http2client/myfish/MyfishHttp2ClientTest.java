/*
 * Tests the myfish HTTP/2 client end to end against MyfishServiceStub on loopback, and checks its
 * argument, signature and JSON refusals on their own. Each test builds a client through
 * client(port), sends chat broadcasts built by broadcast(uid), and reads the service's replies
 * from the answers queue that the shared collect handler fills. Replies come back on the client's
 * own threads, so tests wait on that queue with a timeout instead of reading them directly. Tests
 * that need a port with nothing listening take one from freePort().
 */
package http2client.myfish;

import http2client.myfish.util.JsonHelper;
import http2client.myfish.util.Jwt;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the client as Main joins it, against the stand-in myfish service in stubs/. */
class MyfishHttp2ClientTest {
    /**
     * Thread-safe queue that carries replies from the client's callback threads to the test
     * thread, one "status content" string per reply.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final IOnReceiveResponse collect = new IOnReceiveResponse() {
        @Override
        public void handleResponse(FullHttpResponse response, int status, String content) {
            answers.add(status + " " + content);
        }

        @Override
        public void onReceivedUnexpectedMessage(FullHttpResponse msg) {
            answers.add("unexpected " + msg);
        }
    };

    /**
     * The last argument, 3, is the queue capacity that the second test depends on.
     */
    private static MyfishHttp2Client client(int port) {
        return new MyfishHttp2Client(Main._HOST, port, Main._SECRET_KEY,
                "myfish.gameserver", "PASSWORD_PLACEHOLDER", "master", 3);
    }

    /**
     * The broadcast is serialized to JSON and then wrapped as a string inside a message envelope
     * tagged _BROADCAST_CHAT_GROUP, so the service parses it twice.
     */
    private static String broadcast(long uid) {
        return JsonHelper.toJson(new MyFishServiceMsg(MyFishServiceMsg._BROADCAST_CHAT_GROUP,
                JsonHelper.toJson(new MyFishGameServerBroadcast(uid, "admin", "abc", 20))));
    }

    /**
     * The port is read while it is bound and then released on close, so nothing listens there
     * until a test starts a service on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Returns null after 10 seconds without a reply, so a missing reply fails the assertEquals
     * instead of hanging the test.
     */
    private String answer() throws InterruptedException {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void connectsLogsInAndBroadcasts() throws Exception {
        MyfishServiceStub service = new MyfishServiceStub(0);
        MyfishHttp2Client client = client(service.port());
        try {
            assertTrue(client.connect(collect));
            client.login();
            assertEquals("200 Logged in as myfish.gameserver", answer());
            client.post("/", broadcast(7), true);
            assertEquals("200 Broadcast from admin (uid 7) to group 20: abc", answer());

            // Reconnecting while already connected should close this first channel, and the
            // broadcast posted just before should still arrive.
            Channel first = client._channel;
            client.post("/", broadcast(8), true);
            assertTrue(client.connect(collect));
            assertTrue(first.closeFuture().await(10, TimeUnit.SECONDS));
            assertEquals("200 Broadcast from admin (uid 8) to group 20: abc", answer());
        } finally {
            client.close();
            service.stop();
        }
    }

    @Test
    void queuesWhileDisconnectedAndSendsTheLatestAfterLogin() throws Exception {
        int port = freePort();
        MyfishHttp2Client client = client(port);
        MyfishServiceStub service = null;
        try {
            // Nothing listens on this port yet, so the connect is expected to fail.
            assertFalse(client.connect(collect));
            for (int uid = 0; uid < 4; uid++)
                client.post("/", broadcast(uid), true);
            // Posted with false, this message is not expected among the replies checked below.
            client.post("/", broadcast(99), false);
            // Waiting on an empty task lets the test continue only after the client's executor has
            // run a task submitted after the posts.
            client.executorService.submit(() -> { }).get();

            service = new MyfishServiceStub(port);
            client.post("/", broadcast(4), true);
            client.executorService.submit(() -> { }).get();
            // With capacity 3, five queued posts (uids 0 to 4) should leave only the latest three,
            // so the test expects the login reply and then uids 2, 3 and 4 in order.
            assertEquals("200 Logged in as myfish.gameserver", answer());
            for (int uid = 2; uid < 5; uid++)
                assertEquals("200 Broadcast from admin (uid " + uid + ") to group 20: abc", answer());
        } finally {
            client.close();
            if (service != null)
                service.stop();
        }
    }

    @Test
    void refusesBadCapacityKeysCredentialsAndJson() {
        // A capacity of 0 is rejected when the client is constructed.
        assertThrows(IllegalArgumentException.class, () -> new MyfishHttp2Client(Main._HOST, Main._PORT,
                Main._SECRET_KEY, "myfish.gameserver", "PASSWORD_PLACEHOLDER", "master", 0));

        // Each token below fails for a single reason: a different key, a different algorithm, or a
        // key too short to sign, which leaves toJson empty.
        String payload = JsonHelper.toJson(new GameServerLoginPayload());
        Jwt otherKey = new Jwt(payload);
        otherKey.buildSignature("another secret key");
        assertFalse(Jwt.fromJson(otherKey.toJson()).isValidJwt(Main._SECRET_KEY));
        Jwt otherAlgorithm = new Jwt("HmacMD5", payload);
        otherAlgorithm.buildSignature(new String(Main._SECRET_KEY, StandardCharsets.US_ASCII));
        assertFalse(Jwt.fromJson(otherAlgorithm.toJson()).isValidJwt(Main._SECRET_KEY));
        Jwt shortKey = new Jwt(payload);
        shortKey.buildSignature("12345678");
        assertEquals("", shortKey.toJson());

        assertFalse(new GameServerLoginPayload("myfish.gameserver", "wrong", "master").isFromGameServer());
        assertFalse(new GameServerLoginPayload(null, "PASSWORD_PLACEHOLDER", "master").isFromGameServer());

        assertNull(Jwt.fromJson("not json"));
        assertNull(MyFishServiceMsg.fromJson("not json"));
    }

    @Test
    void mainEndsAtTheEndOfItsInput() {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            // Main reads from System.in, so empty input should end it. Running it preemptively on
            // another thread fails the test after 20 seconds instead of blocking.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Main.main());
        } finally {
            // System.in is process-wide, so it is put back even when the test fails.
            System.setIn(in);
        }
    }

    @Test
    void closeEndsEventLoopAndQueueWorker() throws Exception {
        // Nothing listens on this port, so the post stays pending when close() runs.
        MyfishHttp2Client client = client(freePort());
        client.post("/", broadcast(1), true);
        client.close();
        assertTrue(client._worker_group.isShuttingDown());
        assertTrue(client.executorService.awaitTermination(10, TimeUnit.SECONDS));
    }
}
