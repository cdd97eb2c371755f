package com.ralverio.phoneleashfree.helpers;

import android.telephony.PhoneNumberUtils;

public class PhoneLeashCommands {

    /**
     * True when the destination is a phone number, so messages go to it by SMS.
     */
    public static boolean destinationIsSMS(String destination) {
        return destination != null && !PhoneLeashHelpers.isEmailValid(destination)
                && PhoneNumberUtils.isGlobalPhoneNumber(PhoneLeashHelpers.formatPhoneNumber(destination.trim()));
    }
}
