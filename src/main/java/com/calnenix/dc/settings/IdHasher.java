package com.calnenix.dc.settings;

/**
 * Turns a string into a 64-bit hash and returns it Base64-encoded.
 */
public class IdHasher {

    /**
     * Hash a String and encode the hash with Base64, passing ISO-8859-1 as encoding.
     * @param stringToHash The String to Hash.
     * @return The hashed string as a Base64ed String.
     */
    public static String encodeHash(String stringToHash){
        return encodeHash(stringToHash, "ISO-8859-1");
    }
    
    /**
     * Hash a String and encode the hash with Base64; the encoding argument is not used.
     * @param stringToHash The String to Hash.
     * @return The hashed string as a Base64ed String.
     */
    public static String encodeHash(String stringToHash, String encoding){
        //Hash the string passed in
        long hashedString = hash(stringToHash);
        //Encode the hash using base64 and return it
        return encodeBase64(toBytes(hashedString));
    }
    
    /**
     * BASE 64 encode a byte array of bytes
     * @param bytes An array of bytes which will be encoded using Base 64
     * @return The Base 64 encoded String
     */
    public static String encodeBase64(byte[] bytes){
        //Base64 the byte array
        String convertedToBase64 = "BASE64_CONVERSION_FAILED";
        // Any exception leaves the marker text in place, so the result is never null.
        try {
            convertedToBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        } catch (Exception e) {}
        
        //Return the string
        return convertedToBase64.toString();
    }

    /**
     * Change a long to an array of bytes
     * @param l The long you wish to store in the byte array
     * @return The byte array containing the long
     */
    public static byte[] toBytes(long l){
        // Big-endian: result[0] holds the most significant byte. For example, 0x0102 gives
        // {0,0,0,0,0,0,1,2}. After eight shifts every byte of the long has been taken.
        byte[] result = new byte[8];
        for(int i = 7; i >= 0; i--) {
            result[i] = (byte) (l & 0xFF);
            l >>= 8;
        }
        return result;
    }

    /**
     * Hashes a string
     * @param stringToHash The string you want to hash
     * @return The hash of the string passed in
     */
    public static long hash(String stringToHash){
        return computeHash(stringToHash);
    }

    /**
     * Computes a 64 bit hash value for a string. Each character in the string is XOR'd with other parts of the
     * hash determined by whether or not the character's position its the string is an even position, or an odd position.
     * @param stringToHash The string you want to compute the hash for.
     * @return The computed hash value of the string.
     */
    public static long computeHash(String stringToHash){
        // An int hex literal, so it is sign-extended and h starts as 0xFFFFFFFFAAAAAAAA. An empty
        // string returns this value.
        long   h = 0xaaaaaaaa;
        // The multiply binds before the XOR on even positions, and the + binds before the XOR on
        // odd ones. Both right shifts keep the sign.
        for (int i = 0; i < stringToHash.length(); i++) {
            if ((i&1) == 0) { //If position of character is even
                h ^= ((h << 7) ^ stringToHash.charAt(i) * (h >> 3));
            } else {          //ELse, if position of character is odd
                h ^= (~((h << 11) + stringToHash.charAt(i) ^ (h >> 5)));
            }
        }
        return h ;
    }
}
