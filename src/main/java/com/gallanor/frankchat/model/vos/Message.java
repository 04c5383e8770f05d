/*
 * One chat message as a list row, identified by id for equality, hashing and its stable list id.
 */
package com.gallanor.frankchat.model.vos;

import com.selbevik.easydriod.model.ListItem;

public class Message extends ListItem
{
    public static final int TYPE_IN  = 1;
    public static final int TYPE_OUT = 2;

    public String id;
    public String senderId;
    public long   createdAt;

    public String text;

    public int    type;

    @Override
    public int hashCode ()
    {
        return id.hashCode();
    }

    @Override
    public boolean equals (Object o)
    {
        return o == this || (o instanceof Message && id.equals(((Message)o).id));
    }

    /**
     * Derived from the id hash, so the same message keeps its row id across list reloads.
     */
    @Override
    public long getStableId ()
    {
        return id.hashCode();
    }
}
