// Stand-in for the app's chat backend (the server at WebServices.BASE_URL, which can't be reached
// here): an HTTP server on the loopback address and port of the system property
// frankchat.base_url, serving every path the app calls under that URL's path. Users and chats
// live in memory from the requests; chat messages and each user's JWT are written to the Firebase
// Database stand-in, where the app reads them. Replies are the app's own response classes as JSON.
package com.gallanor.backend;

import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.responses.ChatsResponse;
import com.gallanor.frankchat.model.responses.ConfigResponse;
import com.gallanor.frankchat.model.responses.UserResponse;
import com.gallanor.frankchat.model.vos.Chat;
import com.gallanor.frankchat.model.vos.User;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ChatBackend implements HttpHandler {
    /** Versions (the Version header) below this system property get force_update; unset, none do. */
    public static final String MIN_VERSION_PROPERTY = "frankchat.min_version";

    private static final String JWT_PARAM_NAME = "needle";
    private static final String CODE_PATH = "user/code/";
    private static final int PAGE_SIZE = 10;
    /** Services whose params come as one JWT, signed with the caller's jwt token. */
    private static final List<String> JWT_SERVICES = Arrays.asList("user/update-firebase-token",
            "chat/get-sent", "chat/get-received", "chat/get-blocked", "chat/start", "chat/new-message",
            "chat/just-opened", "chat/block", "chat/close", "chat/hide", "chat/un-hide");
    /** Digits 0-9 drawn on a 3x5 grid, row by row, for the code image. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** Only fields with a JSON name go out, so device-side ones such as User.jwtToken stay here. */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(SerializedName.class) == null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final String mPath;
    private final Random mRandom = new Random();
    private final List<User> mUsers = new ArrayList<>();
    // Newest activity first: a chat moves to the front when it starts or gets a message.
    private final List<Chat> mChats = new ArrayList<>();
    private final Map<Long, String> mPushTokens = new HashMap<>();
    private final Map<String, String> mDeviceIds = new HashMap<>();
    private int mChatCount;

    /** A refused request: its HTTP code and the message the app shows. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ChatBackend(String baseUrl) throws IOException {
        System.setProperty("java.awt.headless", "true");
        URI uri = URI.create(baseUrl);
        mBaseUrl = baseUrl;
        mPath = uri.getPath();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        mServer.createContext(mPath, this);
        mServer.start();
    }

    /** Serves at System.getProperty("frankchat.base_url"), with no users or chats yet. */
    public static ChatBackend start() {
        String baseUrl = System.getProperty("frankchat.base_url");
        try {
            return new ChatBackend(baseUrl);
        } catch (IOException e) {
            throw new IllegalStateException("Can't serve " + baseUrl, e);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The push token a user last gave. */
    public String pushTokenOf(long userId) {
        return mPushTokens.get(userId);
    }

    /** The Device-Id header of the latest request to a service, e.g. "user/login". */
    public String deviceIdAt(String service) {
        return mDeviceIds.get(service);
    }

    // Requests are handled one at a time, on the server's own thread.
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(mPath.length());
        int code = 200;
        Object reply;
        try {
            reply = serve(name, exchange);
        } catch (Exception e) {
            code = e instanceof Refusal ? ((Refusal) e).code : 500;
            BaseResponse refusal = new BaseResponse();
            refusal.message = e.getMessage();
            refusal.errorCode = code;
            reply = refusal;
        }
        if (reply instanceof BaseResponse) {
            ((BaseResponse) reply).success = code == 200;
            ((BaseResponse) reply).responseCode = code;
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object serve(String name, HttpExchange exchange) throws IOException {
        if (name.startsWith(CODE_PATH))
            return codeImage(name.substring(CODE_PATH.length()).replace(".png", ""));
        mDeviceIds.put(name, exchange.getRequestHeaders().getFirst("Device-Id"));
        Map<String, String> params = params(exchange);
        if (name.equals("user/login"))
            return login(params);
        if (!name.equals("user/logout") && !name.equals("user/config") && !JWT_SERVICES.contains(name))
            throw new Refusal(404, "No such service");

        // The default headers name the caller; a JWT service's params are then read with its key.
        User caller = caller(exchange.getRequestHeaders().getFirst("User-Id"),
                exchange.getRequestHeaders().getFirst("Access"));
        if (JWT_SERVICES.contains(name))
            params = claims(params.get(JWT_PARAM_NAME), caller);

        switch (name) {
            case "user/logout":
                mPushTokens.remove(caller.id);
                return new BaseResponse();
            case "user/config": {
                String min = System.getProperty(MIN_VERSION_PROPERTY);
                ConfigResponse config = new ConfigResponse();
                config.forceUpdate = min != null && Integer.parseInt(
                        exchange.getRequestHeaders().getFirst("Version")) < Integer.parseInt(min);
                return config;
            }
            case "user/update-firebase-token":
                mPushTokens.put(caller.id, params.get("fcm_token"));
                return new ChatResponse();
            case "chat/get-sent":
            case "chat/get-received":
            case "chat/get-blocked":
                return list(name, caller, Integer.parseInt(params.get("page_index")));
            case "chat/start":
                return startChat(caller, params.get("with_user_code"), params.get("with_mobile_number"), params.get("title"));
            default:
                return act(name, caller, params);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        // GET sends them as the query, POST as a form body.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        String query = exchange.getRequestURI().getRawQuery();

        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + new String(body.toByteArray(), StandardCharsets.UTF_8)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private User caller(String userId, String access) {
        for (User user : mUsers) {
            if (String.valueOf(user.id).equals(userId) && user.accessToken.equals(access))
                return user;
        }
        throw new Refusal(403, "Please sign in again");
    }

    /** The params of a JWT service, signed HS256 as JParamsBuilder signs: key = base64 of the user's jwt token. */
    private static Map<String, String> claims(String jwt, User caller) {
        Claims claims;
        try {
            String key = Base64.getEncoder().encodeToString(caller.jwtToken.getBytes(StandardCharsets.UTF_8));
            claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jwt).getBody();
        } catch (RuntimeException e) {
            throw new Refusal(403, "Please sign in again");
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, Object> claim : claims.entrySet())
            params.put(claim.getKey(), String.valueOf(claim.getValue()));
        return params;
    }

    /** The id token is the Firebase Auth stand-in's unsigned JWT naming the signed-in user. */
    private UserResponse login(Map<String, String> params) {
        Claims claims;
        try {
            claims = Jwts.parser().parseClaimsJwt(params.get("id_token")).getBody();
        } catch (RuntimeException e) {
            throw new Refusal(401, "Sign-in failed");
        }
        String uid = claims.get("user_id", String.class);
        User user = null;
        for (User known : mUsers) {
            if (known.firebaseUid.equals(uid))
                user = known;
        }
        if (user == null) {
            user = new User();
            user.id = mUsers.size() + 1;
            user.firebaseUid = uid;
            user.signInProvider = (String) claims.get("firebase", Map.class).get("sign_in_provider");
            user.accessToken = UUID.randomUUID().toString();
            // Phone users only.
            user.mobileNumber = claims.get("phone_number", String.class);
            user.countryCode = params.get("country_call_code");
            user.indate = DateUtils.fromDate(new Date());
            user.code = newCode();
            user.codeUrl = mBaseUrl + CODE_PATH + user.code + ".png";
            mUsers.add(user);
        }
        if (params.get("fcm_token") != null)
            mPushTokens.put(user.id, params.get("fcm_token"));

        // Every login gets a new jwt token; the app reads it from the database, not from this reply.
        user.jwtToken = UUID.randomUUID().toString();
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/jwt_token").setValue(user.jwtToken);

        UserResponse response = new UserResponse();
        response.user = user;
        return response;
    }

    private String newCode() {
        String code = String.valueOf(100000 + mRandom.nextInt(900000));
        for (User user : mUsers) {
            if (code.equals(user.code))
                return newCode();
        }
        return code;
    }

    /** The user's code drawn as blocks, black on white. */
    private byte[] codeImage(String code) throws IOException {
        User owner = null;
        for (User user : mUsers) {
            if (code.equals(user.code))
                owner = user;
        }
        if (owner == null)
            throw new Refusal(404, "No such code");

        int scale = 16;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            String digit = DIGITS[code.charAt(i) - '0'];
            for (int cell = 0; cell < digit.length(); cell++) {
                if (digit.charAt(cell) == '1')
                    g.fillRect((1 + i * 4 + cell % 3) * scale, (1 + cell / 3) * scale, scale, scale);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Numbers are the same when their last 8 digits are, as ContactsHolder matches them. */
    private static String postfix(String number) {
        String digits = number.replaceAll("[^\\d]", "");
        return digits.length() > 8 ? digits.substring(digits.length() - 8) : digits;
    }

    private ChatResponse startChat(User caller, String code, String number, String title) {
        User with = null;
        for (User user : mUsers) {
            if (code != null ? code.equals(user.code)
                    : number != null && user.mobileNumber != null && postfix(number).equals(postfix(user.mobileNumber)))
                with = user;
        }
        if (with == null)
            throw new Refusal(400, code != null ? "No user has this code" : "This number has no FrankChat account");
        if (with == caller)
            throw new Refusal(400, code != null ? "This is your own code" : "This is your own number");

        Chat chat = new Chat(String.valueOf(++mChatCount));
        chat.token = UUID.randomUUID().toString();
        chat.creatorUserId = String.valueOf(caller.id);
        chat.withUserId = String.valueOf(with.id);
        chat.title = title;
        chat.openedVia = code != null ? "user_code" : "mobile_number";
        // Kept as the creator typed them; only the creator's replies carry them.
        chat.code = code;
        chat.mobileNumber = number;
        chat.indate = chat.updateDate = chat.lastMessageDate = DateUtils.fromDate(new Date());
        mChats.add(0, chat);
        return reply(chat, caller);
    }

    private ChatsResponse list(String name, User caller, int page) {
        String me = String.valueOf(caller.id);
        List<Chat> found = new ArrayList<>();
        for (Chat chat : mChats) {
            boolean received = me.equals(chat.withUserId);
            if (name.equals("chat/get-sent") ? me.equals(chat.creatorUserId) && chat.hidden1 == null
                    : name.equals("chat/get-received") ? received && chat.hidden2 == null && chat.blockedAt == null
                    : received && chat.blockedAt != null)
                found.add(view(chat, caller));
        }
        ChatsResponse response = new ChatsResponse();
        int from = Math.min(page * PAGE_SIZE, found.size());
        response.chatList = found.subList(from, Math.min(from + PAGE_SIZE, found.size()));
        response.hasNext = from + PAGE_SIZE < found.size();
        return response;
    }

    /** What the caller does to one of its chats; side 1 is the creator's, 2 the other user's. */
    private BaseResponse act(String name, User caller, Map<String, String> params) {
        Chat chat = null;
        for (Chat known : mChats) {
            if (known.id.equals(params.get("chat_id")) && (String.valueOf(caller.id).equals(known.creatorUserId)
                    || String.valueOf(caller.id).equals(known.withUserId)))
                chat = known;
        }
        if (chat == null)
            throw new Refusal(404, "No such chat");
        boolean creator = String.valueOf(caller.id).equals(chat.creatorUserId);
        String now = DateUtils.fromDate(new Date());

        switch (name) {
            case "chat/new-message": {
                if (chat.closedAt != null || chat.blockedAt != null)
                    throw new Refusal(400, chat.blockedAt != null ? "This chat is blocked" : "This chat is closed");
                String id = params.get("message_id");
                Date createdAt = new Date();
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", id);
                message.put("senderId", String.valueOf(caller.id));
                message.put("createdAt", createdAt.getTime());
                message.put("text", params.get("message"));
                FirebaseDatabase.getInstance().getReference("chats/" + chat.token + "/messages/" + id).setValue(message);

                chat.lastMessage = params.get("message");
                chat.lastMessageId = id;
                chat.lastMessageDate = DateUtils.fromDate(createdAt);
                setLastOpened(chat, creator);
                mChats.remove(chat);
                mChats.add(0, chat);
                break;
            }
            case "chat/just-opened":
                setLastOpened(chat, creator);
                break;
            case "chat/block":
                if (creator)
                    throw new Refusal(400, "Only the receiver can block a chat");
                chat.blockedAt = now;
                break;
            case "chat/close":
                chat.closedAt = now;
                break;
            case "chat/hide":
            case "chat/un-hide": {
                String hidden = name.equals("chat/hide") ? now : null;
                if (creator)
                    chat.hidden1 = hidden;
                else
                    chat.hidden2 = hidden;
                break;
            }
        }
        chat.updateDate = now;
        return name.equals("chat/new-message") || name.equals("chat/just-opened") ? reply(chat, caller) : new BaseResponse();
    }

    private static void setLastOpened(Chat chat, boolean creator) {
        if (creator)
            chat.lastOpenedMessageId1 = chat.lastMessageId;
        else
            chat.lastOpenedMessageId2 = chat.lastMessageId;
    }

    private static ChatResponse reply(Chat chat, User caller) {
        ChatResponse response = new ChatResponse();
        response.chat = view(chat, caller);
        return response;
    }

    /** A copy of the chat as the caller sees it: the number or code it was opened with is the creator's alone. */
    private static Chat view(Chat chat, User caller) {
        Chat copy = GSON.fromJson(GSON.toJson(chat), Chat.class);
        if (!String.valueOf(caller.id).equals(chat.creatorUserId)) {
            copy.code = null;
            copy.mobileNumber = null;
        }
        return copy;
    }
}
