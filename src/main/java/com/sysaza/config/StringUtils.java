/*
 * Small static helpers for display text, coordinates and host strings: word capitalization, a
 * flat-earth distance estimate, null-tolerant equality and an IP-literal test.
 */
package com.sysaza.config;

import android.text.TextUtils;

public class StringUtils {
    public static String capitalizeWords(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        final char[] buffer = string.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder stringBuilder = new StringBuilder();

        for (char ch : buffer) {
            // The flag stays set across non-letters, so "1st place" becomes "1St Place"; only
            // whitespace sets it again.
            if (capitalizeNext && Character.isLetter(ch)) {
                ch = Character.toUpperCase(ch);
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(ch)) {
                    capitalizeNext = true;
                }
            }

            stringBuilder.append(ch);
        }

        return stringBuilder.toString();
    }

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; //km

        // Uses an equirectangular approximation: the longitude difference is scaled by the cosine
        // of the mean latitude, then combined with the latitude difference by Pythagoras. 1° of
        // longitude at the equator gives about 111.2 km.
        double x = (Math.toRadians(lng2 - lng1) *
                Math.cos( (Math.toRadians(lat1 + lat2))/2));
        double y = (Math.toRadians(lat1 -lat2));

        return earthRadius * Math.sqrt(x * x + y * y);
    }

    public static boolean equalsNullSafe(Object o1, Object o2) {

        if (o1 == null) {
            return (o2 == null);
        }

        return o1.equals(o2);
    }

    /*
    Check if server string is an ip address, as opposed to domain name
    */
    public static boolean isIpAddress(String ip) {
        // Only the shape of four dot-separated digit runs is checked, with no 0–255 range. ip must
        // not be null.
        boolean isIpV4 = ip.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$");

        if (!isIpV4) {
            //check for ':' separators
            // make sure there are more than one ':' occurrences in the first 5 char of the string

            int count = 0;

            // Counts ':' in the first five characters only. "1:2:3::4" reaches two at index 3 and
            // returns true, while "host:80" has one and returns false.
            for (int i = 0; i < ip.length(); i++) {
                if (ip.charAt(i) == ':') {
                    count++;
                }

                if (count > 1) {
                    return true;
                }

                if (i >= 4) {
                    break;
                }
            }
        } else {
            return true;
        }

        return false;
    }
}
