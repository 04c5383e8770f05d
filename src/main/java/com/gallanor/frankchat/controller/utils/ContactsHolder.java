/*
 * Loads the device's phone contacts on a background thread into two static collections: a contact
 * list and a lookup from a phone-number key to a display name. setup() starts the load only when
 * READ_CONTACTS is granted. When the load finishes, the new collections replace the old ones and
 * an optional Handler gets an empty message. Readers such as getNameByPhone and getContacts see
 * the previous (initially empty) data until that swap happens.
 */
package com.gallanor.frankchat.controller.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;

import com.gallanor.frankchat.model.vos.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ContactsHolder {

    /**
     * Keys use the last 8 characters of the international number, so the same number stored with
     * or without a country prefix matches. For example, "+15551234567" becomes "51234567".
     */
    private static final int POSTFIX_LENGTH = 8;

    private static List<Contact> mContacts = new ArrayList<>();
    private static Map<String, String> mPhoneNameMap = new HashMap<>();

    /**
     * Set only by the two-argument setup and kept afterwards, so later one-argument calls still
     * notify it.
     */
    private static Handler mCallback;

    public static void setup(final Context ctx, Handler callback) {
        mCallback = callback;
        setup(ctx);
    }

    public static void setup(final Context ctx) {
        // Without permission this returns silently: the old data stays and no message is sent.
        if(!isPermissionGranted(ctx)) {
            return;
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                prepareContactsAsync(ctx);
            }
        });

        thread.start();
    }

    private static void prepareContactsAsync(Context context) {

        // First, access the contact book
        ContentResolver resolver = context.getContentResolver();
        // One row per phone number, so a contact with two numbers yields two rows and two Contact
        // entries.
        Cursor cursor = resolver.query(Phone.CONTENT_URI,null,null, null, null);

        // On a null cursor the collections are left unchanged and the Handler is not notified.
        if(cursor == null) {
            return;
        }

        List<Contact> contacts = new ArrayList<>();
        Map<String, String> phoneNameMap = new HashMap<>();

        // loop through cursor (get all the contacts)
        while(cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            String phoneNumberInternational = PhoneUtils.adaptPhoneNumber(context, phoneNumber);// to International

            contacts.add(new Contact(name, phoneNumber, phoneNumberInternational));

            // Short numbers are keyed by the raw number as read, not the adapted one. On duplicate
            // keys the later row's name wins.
            if (phoneNumberInternational.length() > POSTFIX_LENGTH) {
                String postfix  = phoneNumberInternational.substring(phoneNumberInternational.length() - POSTFIX_LENGTH);
                phoneNameMap.put(postfix, name);
            } else {
                phoneNameMap.put(phoneNumber, name);
            }
        }

        // Drops duplicates according to Contact's own equality while keeping cursor order.
        LinkedHashSet<Contact> unique = new LinkedHashSet<>(contacts);

        cursor.close();

        // Both fields are replaced only after the whole cursor is read, so readers never see a
        // half-built list.
        mPhoneNameMap = phoneNameMap;
        mContacts = new ArrayList<>(unique);

        if(mCallback != null) {
            mCallback.sendEmptyMessage(0);
        }
    }

    private static boolean isPermissionGranted(Context ctx) {
        return ctx != null && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mirrors the key rule used when loading. It returns null if the number is unknown or loading
     * has not finished, and throws on a null argument.
     */
    public static String getNameByPhone(String phoneNumberInternational) {
        if (phoneNumberInternational.length() > POSTFIX_LENGTH) {
            String postfix  = phoneNumberInternational.substring(phoneNumberInternational.length() - POSTFIX_LENGTH);
            return mPhoneNameMap.get(postfix);
        } else {
            return mPhoneNameMap.get(phoneNumberInternational);
        }
    }

    public static List<Contact> getContacts() {
        return mContacts;
    }

    /**
     * Also true while loading is pending or when permission was never granted.
     */
    public static boolean isEmpty() {
        return mContacts.isEmpty();
    }
}
