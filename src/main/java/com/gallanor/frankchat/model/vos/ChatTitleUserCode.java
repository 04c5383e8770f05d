/*
 * List row holding a title and a code, both starting as empty strings.
 */
package com.gallanor.frankchat.model.vos;

import com.selbevik.easydriod.model.ListItem;

public class ChatTitleUserCode extends ListItem
{
	public String title = "";
	public String code = "";
}
