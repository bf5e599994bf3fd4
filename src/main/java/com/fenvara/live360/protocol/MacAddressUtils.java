/*
 * Checks MAC strings in the strict form XX:XX:XX:XX:XX:XX and converts them into the six raw bytes
 * that LoginCommand copies into its frame.
 */
package com.fenvara.live360.protocol;

public class MacAddressUtils {

    /**
     * Check is a valid Mac address
     * @return true if a valid mac address
     */
    public static boolean isValidMac(String mac) {
        if(mac == null || mac.length() != 17) {
            return false;
        }
        for(int i=0; i < 17; i++) {
            char c = mac.charAt(i);
            // Positions where i % 3 is 0 or 1 are hex digits and position 2 is the colon. For
            // example, "0A:1B:2C:3D:4E:5F" passes.
            switch(i % 3) {
                case 0:
                case 1:
                    // Only uppercase hex is accepted, so "0a:1b:2c:3d:4e:5f" returns false.
                    if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                        break;
                    } else {
                        return false;
                    }
                case 2:
                    if(c != ':') {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Convert a valid mac address to a byte array
     * @param mac format xx:xx:xx:xx:xx:xx
     * @return a byte array for sending
     */
    public static byte[] parseMac(String mac) {
        if(mac == null) {
            return null;
        }
        if(!isValidMac(mac)) {
            return null;
        }
        String[] arr = mac.split(":");
        byte[] bytes = new byte[6];
        for(int i=0; i < arr.length; i++) {
            // Because validation passed, the split always yields six two-digit parts. Each is
            // parsed base 16 and narrowed, so "FF" becomes 255, which is stored as the byte -1.
            bytes[i] = Integer.valueOf(arr[i], 16).byteValue();
        }
        return bytes;
    }

}
