package com.selbevik.easydriod.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.responses.ChatsResponse;
import com.gallanor.frankchat.model.vos.User;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.WebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/**
 * Real requests to a small server on 127.0.0.1, as the app's WebServices describe them.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpEasyDroidTest {
    private HttpServer server;
    /**
     * The status and body of every reply; they are volatile because the test thread sets them
     * between calls while the server thread reads them.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"success\":true}";
    /**
     * The server thread fills these with the last request's raw query and its Device-Type and
     * User-Id headers.
     */
    private volatile String query, deviceType, userId;
    private String jwtKey, jwtParamName;

    private String routed;
    private Response response;

    @Before
    public void startServer() throws IOException {
        jwtKey = WebService.JWT_KEY;
        jwtParamName = WebService.JWT_PARAM_NAME;
        // Port 0 lets the system pick a free port, which sentChats reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at "/" answers every path, including chat/get-sent, with the current
        // status and reply.
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            deviceType = exchange.getRequestHeaders().getFirst("Device-Type");
            userId = exchange.getRequestHeaders().getFirst("User-Id");
            byte[] body = reply.getBytes("UTF-8");
            // The exact byte length is passed, so the body goes out with a Content-Length rather
            // than chunked, and closing the stream ends the exchange.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpEasyDroid.setJWT(jwtKey, jwtParamName);
    }

    /** The sent-chats service as WebServices builds it, on the local server. */
    private WebService sentChats() {
        return WebService.builder().get("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .api("chat/get-sent").params("page_index").asClass(ChatsResponse.class).jwtEnabled(true).build();
    }

    /** Sends the call and waits until it has answered and counts as finished. */
    private void call(WebService ws, String... params) throws InterruptedException {
        // routed is cleared so that the wait ends on a callback from this call, not on one left
        // over from the previous call.
        routed = null;
        HttpEasyDroid http = new HttpEasyDroid(ws, new OnResponseReady() {
            @Override
            public void onSuccess(Response r) {
                routed = "success";
                response = r;
            }

            @Override
            public void onFailure(Response r) {
                routed = "failure";
                response = r;
            }
        });
        http.call(params);
        // The loop polls up to 1000 times at 10 ms each, about 10 seconds, and idles the main
        // looper each time so that callbacks posted there can run.
        for (int i = 0; i < 1000 && (routed == null || !http.isFinished()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(http.isFinished());
    }

    @Test
    public void repliesAreRoutedOnIsSuccess() throws Exception {
        call(sentChats(), "1");
        assertEquals("success", routed);
        assertTrue(response.result instanceof ChatsResponse);

        // A 403 with a failure body goes to onFailure, but the body is still parsed, and its
        // message is read from the result as a BaseResponse.
        status = 403;
        reply = "{\"success\":false,\"message\":\"Not allowed\"}";
        call(sentChats(), "1");
        assertEquals("failure", routed);
        assertEquals(403, response.responseCode);
        assertEquals("Not allowed", ((BaseResponse) response.result).message);

        // a 200 whose body does not parse is no success either
        status = 200;
        reply = "<html>";
        call(sentChats(), "1");
        assertEquals("failure", routed);

        // With the server stopped the connection fails; the call still finishes, takes the failure
        // path and reports responseCode 0.
        server.stop(0);
        call(sentChats(), "1");
        assertEquals("failure", routed);
        assertEquals(0, response.responseCode);
    }

    @Test
    public void paramsArePackedInAJwtSignedWithTheUsersKey() throws Exception {
        // A saved user with a jwtToken makes the call send User-Id 7 and pack page_index into a
        // JWT under the needle parameter.
        User user = new User();
        user.id = 7;
        user.accessToken = "access";
        user.jwtToken = "user-secret";
        user.save(RuntimeEnvironment.getApplication());

        call(sentChats(), "2");
        assertEquals("success", routed);
        assertEquals("android", deviceType);
        assertEquals("7", userId);
        assertTrue(query, query.startsWith("needle="));
        // The token is verified with the base64 of the user's jwtToken as the key, and
        // substring(7) drops "needle=", which is 7 characters long.
        String key = Base64.encodeToString("user-secret".getBytes("UTF-8"), Base64.NO_WRAP);
        Claims claims = Jwts.parser().setSigningKey(key).parseClaimsJws(query.substring(7)).getBody();
        assertEquals("2", claims.get("page_index"));
        // the signed params go to the server alone, not to the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg.contains(query.substring(7)));

        // right after the first login no JWT has arrived yet: the params go as plain JSON
        user.jwtToken = null;
        user.save(RuntimeEnvironment.getApplication());
        call(sentChats(), "2");
        assertEquals("success", routed);
        assertEquals("needle={\"page_index\":\"2\"}", query);
    }
}
