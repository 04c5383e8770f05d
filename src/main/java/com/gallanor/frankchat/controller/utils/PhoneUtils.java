/*
 * Turns raw contact numbers into a comparable international form. It uses the signed-in user's own
 * number, or the network country's calling code for anonymous users. The calling code is looked up
 * through libphonenumber and cached in a static field after the first call.
 */
package com.gallanor.frankchat.controller.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gallanor.frankchat.model.vos.User;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.Locale;

public class PhoneUtils {

    /**
     * Once set it is never recomputed, even if the network country changes later.
     */
    public static String sCountryCallCode;

    public static final int MIN_LOCAL_NUMBER_LENGTH = 6;

    public static String getCountryCode(Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context
                .TELEPHONY_SERVICE);

        if (manager == null) {
            return null;
        }

        // The network ISO can be empty without a network. libphonenumber then yields 0, which gets
        // cached as "0".
        return manager.getNetworkCountryIso().toUpperCase(Locale.ENGLISH);
    }

    public static String getCountryCallCode(Context ctx) {
        if (sCountryCallCode != null) {
            return sCountryCallCode;
        }

        String countryCode = getCountryCode(ctx);
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(ctx);

        sCountryCallCode = String.valueOf(util.getCountryCodeForRegion(countryCode));

        return sCountryCallCode;
    }

    public static String adaptPhoneNumber(Context ctx, String phoneNumber) {
        // Keeps digits only, then strips leading zeros while leaving one if the number is all
        // zeros: "0 912-345" becomes "912345" and "000" becomes "0". Null input throws.
        String extractedNumber = phoneNumber.replaceAll("[^\\d]", "").replaceFirst("^0+(?!$)", "");
        User user = User.getUser(ctx);

        // Case #1: International number already exist
        if (phoneNumber.startsWith("+")) {
            extractedNumber = "+" + extractedNumber;
        }
        // Case #2: Get international number
        else {
            if (user != null) {
                // Case 2.1: User signed via phone number
                if (user.isViaPhone()) {
                    // Borrows leading characters from the user's own number to fill the length
                    // gap. With user "+15551234567" and digits "5559876543", dif is 2, giving
                    // "+15559876543". A gap of zero or less leaves the digits as they are.
                    int dif = user.mobileNumber.length() - extractedNumber.length();
                    if (dif > 0) {
                        extractedNumber = user.mobileNumber.substring(0, dif) + extractedNumber;
                    }
                    // Edge case, if the dif <= 0
                }
                // Case 2.2: Anonymous user
                else if (user.isAnonymous()) {
                    // With no user, or a user who is neither phone-signed nor anonymous, only the
                    // bare digits are returned.
                    extractedNumber = "+" + getCountryCallCode(ctx) + extractedNumber;
                }
            }
        }

        return extractedNumber;
    }
}
