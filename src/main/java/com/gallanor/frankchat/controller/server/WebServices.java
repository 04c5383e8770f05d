/*
 * Declares each server endpoint the app calls as a static WebService descriptor. Each one is built
 * once from BASE_URL plus a relative path, an HTTP method, the names of its request parameters and
 * the response class it maps to. Endpoint paths and parameter names live only in these builder
 * chains, so a change to a server contract means editing the matching constant here. The user/
 * services, apart from the firebase-token one, are built without jwtEnabled(true). Every chat/
 * service sets it.
 */
package com.gallanor.frankchat.controller.server;

import com.gallanor.frankchat.model.responses.BaseResponse;
import com.gallanor.frankchat.model.responses.ChatResponse;
import com.gallanor.frankchat.model.responses.ChatsResponse;
import com.gallanor.frankchat.model.responses.ConfigResponse;
import com.gallanor.frankchat.model.responses.UserResponse;
import com.selbevik.easydriod.model.WebService;

/**
 * BASE_URL is read from the frankchat.base_url system property when the class initializes. Each
 * constant below captures its value at that moment, so reassigning the public BASE_URL field later
 * does not move services already built. START_CHAT_WITH_MOBILE and START_CHAT_WITH_USER_CODE hit
 * the same chat/start path and differ only in whether the peer is named by with_mobile_number or
 * with_user_code. FIREBASE_CHAT_MESSAGES has an empty path, so it targets BASE_URL itself, and it
 * declares no parameters or response class. The three chat list services share ChatsResponse and
 * take page_index for paging.
 */
public class WebServices {
    // APIs
    // The system property frankchat.base_url points the app at another server.
    public static String BASE_URL = System.getProperty("frankchat.base_url", "https://chat-service.example/api/web/v2/");

    // Login API
    public static final WebService LOGIN = WebService.builder()
            .post(BASE_URL).api("user/login")
            .params("id_token", "fcm_token", "country_call_code")
            .asClass(UserResponse.class)
            .build();

    // Update Firebase Token API
    public static final WebService UPDATE_FIREBASE_TOKEN = WebService.builder()
            .post(BASE_URL).api("user/update-firebase-token")
            .params("fcm_token")
            .asClass(ChatResponse.class)
            .jwtEnabled(true)
            .build();

    // Logout API
    public static final WebService LOGOUT = WebService.builder()
            .post(BASE_URL).api("user/logout")
            .asClass(BaseResponse.class)
            .build();

    // Config API
    public static final WebService CONFIG = WebService.builder()
            .post(BASE_URL).api("user/config")
            .asClass(ConfigResponse.class)
            .build();

    // Fetch Chat Messages API
    public static final WebService FIREBASE_CHAT_MESSAGES = WebService.builder()
            .get(BASE_URL).api("")
            .build();

    // Sent Chats API.
    public static final WebService GET_SENT_CHATS = WebService.builder()
            .get(BASE_URL).api("chat/get-sent")
            .params("page_index")
            .asClass(ChatsResponse.class)
            .jwtEnabled(true)
            .build();

    // Received Chats API
    public static final WebService GET_RECEIVED_CHATS = WebService.builder()
            .get(BASE_URL).api("chat/get-received")
            .params("page_index")
            .asClass(ChatsResponse.class)
            .jwtEnabled(true)
            .build();

    // Blocked Chats API (+ pagination)
    public static final WebService GET_BLOCKED_CHATS = WebService.builder()
            .get(BASE_URL).api("chat/get-blocked")
            .params("page_index")
            .asClass(ChatsResponse.class)
            .jwtEnabled(true)
            .build();

    // Start Chat With API
    public static final WebService START_CHAT_WITH_MOBILE = WebService.builder()
            .post(BASE_URL).api("chat/start")
            .params("with_mobile_number", "title")
            .asClass(ChatResponse.class)
            .jwtEnabled(true)
            .build();

    // Start Chat With API
    public static final WebService START_CHAT_WITH_USER_CODE = WebService.builder()
            .post(BASE_URL).api("chat/start")
            .params("with_user_code", "title")
            .asClass(ChatResponse.class)
            .jwtEnabled(true)
            .build();

    // New Message API
    public static final WebService NEW_MESSAGE = WebService.builder()
            .post(BASE_URL).api("chat/new-message")
            .params("chat_id", "message", "message_id")
            .asClass(ChatResponse.class)
            .jwtEnabled(true)
            .build();

    // Just Opened API
    public static final WebService JUST_OPENED = WebService.builder()
            .post(BASE_URL).api("chat/just-opened")
            .params("chat_id")
            .asClass(ChatResponse.class)
            .jwtEnabled(true)
            .build();

    // Block API
    public static final WebService BLOCK = WebService.builder()
            .post(BASE_URL).api("chat/block")
            .params("chat_id")
            .asClass(BaseResponse.class)
            .jwtEnabled(true)
            .build();

    // Close API
    public static final WebService CLOSE = WebService.builder()
            .post(BASE_URL).api("chat/close")
            .params("chat_id")
            .asClass(BaseResponse.class)
            .jwtEnabled(true)
            .build();

    // Hide API
    public static final WebService HIDE = WebService.builder()
            .post(BASE_URL).api("chat/hide")
            .params("chat_id")
            .asClass(BaseResponse.class)
            .jwtEnabled(true)
            .build();

    // Un-hide API
    public static final WebService UNHIDE = WebService.builder()
            .post(BASE_URL).api("chat/un-hide")
            .params("chat_id")
            .asClass(BaseResponse.class)
            .jwtEnabled(true)
            .build();

}
