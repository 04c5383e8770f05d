/*
 * Reply envelope for configuration, carrying the "force_update" flag read by Gson.
 */
package com.gallanor.frankchat.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigResponse extends BaseResponse
{
	
	@Expose
	@SerializedName("force_update")
	public boolean forceUpdate;
	
}
