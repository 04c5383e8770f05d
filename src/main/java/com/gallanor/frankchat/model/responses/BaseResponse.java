/*
 * Common envelope fields that Gson fills from each server reply; the response classes extend it
 * and add their own payload field.
 */
package com.gallanor.frankchat.model.responses;

import com.google.gson.annotations.SerializedName;

public class BaseResponse
{
	@SerializedName("success")
	public boolean success;
	
	@SerializedName("message")
	public String message;
	
	@SerializedName("error_code")
	public int errorCode;
	
	@SerializedName("response_code")
	public int responseCode;
	
	@SerializedName("exec_time")
	public float execTime;
	
	@SerializedName("has_next")
	public boolean hasNext;
}
