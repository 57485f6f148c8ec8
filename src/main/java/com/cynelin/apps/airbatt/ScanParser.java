/*
 * Helpers that read the manufacturer data under identifier 76 in a scan record as an uppercase hex
 * string and pick single digits and bits out of it.
 */
package com.cynelin.apps.airbatt;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.cynelin.apps.airbat.R;

import java.math.BigInteger;

class ScanParser {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static String getManufacturerHex(ScanResult result) {
        if (result.getScanRecord() == null) {
            // An empty string stands for no data, so callers check the length before indexing.
            return "";
        }
        byte[] bytes = result.getScanRecord().getManufacturerSpecificData(76);
        if (bytes == null) {
            return "";
        }
        // Each byte becomes two uppercase digits, high nibble first; the & 0xFF keeps negative
        // bytes in range, so byte -1 gives "FF".
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    static String getBatteryLabel(Context context, String digit) {
        // 15 means no reading and gives null, and 0 gives the low text; any other value v gives
        // the percent text for v * 10, so 7 gives 70.
        int value = Integer.parseInt(digit, 16);

        if (value == 15) {
            return null;
        } else if (value == 0){
            return context.getString(R.string.low);
        }

        return context.getString(R.string.percent, value * 10);
    }

    // Converts a hex string to binary, padded to four bits per hex digit
    static String hexToPaddedBinary(String hexString) {
        // For n input digits, s is "1" followed by n zeros, which is 16^n in hex. Adding it forces
        // a leading 1 bit that substring then drops, leaving exactly 4n bits: "5" gives 5 + 16 =
        // 21 = 10101, then "0101".
        String s = "1";
        while (s.length() <= hexString.length()) {
            s += "0";
        }
        return new BigInteger(hexString, 16).add(new BigInteger(s, 16)).toString(2).substring(1);
    }

    static boolean isLeftPodFirst(ScanResult result) {
        // Needs at least 11 hex characters, and callers check for 16 first. Bit index 2 of digit
        // 10 being zero means digit 12 is the left pod.
        return (hexToPaddedBinary("" + getManufacturerHex(result).charAt(10)).charAt(2) == '0');
    }

    static boolean isCaseCharging(ScanResult result) {
        String manData = getManufacturerHex(result);
        // The length test keeps charAt(17) in range; index 0 is the highest bit of that digit.
        return manData.length() > 17 && (hexToPaddedBinary("" + manData.charAt(17)).charAt(0) == '1');
    }

}
