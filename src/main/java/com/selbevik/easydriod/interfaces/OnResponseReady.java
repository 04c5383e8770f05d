package com.selbevik.easydriod.interfaces;

import com.selbevik.easydriod.components.Response;

/**
 * Receives the {@link Response} object that comes back from the server.
 */
public interface OnResponseReady {
	/**
	 * HttpEasyDroid calls one of these per request on the main thread, and neither if cancelled.
	 */
	void onSuccess(Response response);
	void onFailure(Response response);
}
