package com.gallanor.frankchat.model.vos;

import android.text.TextUtils;

import com.gallanor.frankchat.view.ListItems;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;

/**
 * A phone book entry. The same name with the same international number is the same contact, so a
 * number the phone book lists twice (e.g. "079 123 4567" and "0791234567") shows once.
 */
public class Contact extends ListItem
{
	public String name;
	public String phone;
	public String internationalPhone;

	public Contact(String name, String phone, String internationalPhone)
	{
		this.name = name;
		this.phone = phone;
		this.internationalPhone = internationalPhone;
	}

	@Override
	public ListItemType getListItemType()
	{
		return ListItems.CONTACT;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof Contact))
			return false;
		Contact other = (Contact) o;
		// Phone is not compared. TextUtils.equals treats two nulls as equal.
		return TextUtils.equals(name, other.name) && TextUtils.equals(internationalPhone, other.internationalPhone);
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal contacts hash alike. A null field adds 0.
		return 31 * (name == null ? 0 : name.hashCode()) + (internationalPhone == null ? 0 : internationalPhone.hashCode());
	}
}
