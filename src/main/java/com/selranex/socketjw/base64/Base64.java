/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back using a 256-entry
 * reverse table. Both encoders pack three bytes into 24 bits and emit four 6-bit alphabet
 * characters, then handle a one- or two-byte tail on its own. The decoder skips characters outside
 * the alphabet and returns null when the remaining length is not a multiple of four. It sizes its
 * output from the count of trailing '=' signs.
 */
package com.selranex.socketjw.base64;

import java.util.Arrays;

public final class Base64
{
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Maps each character code to its 6-bit value, or to -1 for characters outside the alphabet.
     */
    private static final int[] decodeTable = new int[256];
    
    static
    {
        Arrays.fill(decodeTable, -1);
        for(int index = 0, n = alphabet.length; index < n; index++)
        {
            decodeTable[alphabet[index]] = index;
        }
 
        // '=' decodes as zero bits, so padding fills out a group instead of being skipped.
        decodeTable['='] = 0;
    }
 
    /**
     * Encodes the first n bytes into ceil(n/3)*4 characters; for example, n=4 gives 8.
     */
    private static char[] encodeRange(final byte[] bytes, int n)
    {
        int numberOfFullBlocks = n / 3;
        int numberOfChars = ((n + 2) / 3) << 2;
        char[] encoded = new char[numberOfChars];
        int byteIndex = 0;
        int charIndex = 0;
 
        for(int index = 0; index < numberOfFullBlocks; index++)
        {
            int triplet = (bytes[byteIndex++] & 0xFF) << 16 | (bytes[byteIndex++] & 0xFF) << 8 | (bytes[byteIndex++] & 0xFF);
            encoded[charIndex++] = alphabet[(triplet >>> 18) & 0x3F];
            encoded[charIndex++] = alphabet[(triplet >>> 12) & 0x3F];
            encoded[charIndex++] = alphabet[(triplet >>> 6) & 0x3F];
            encoded[charIndex++] = alphabet[triplet & 0x3F];
        }
 
        if((n -= numberOfFullBlocks * 3) > 0) // 1 or 2 leftover bytes
        {
            // The tail is left-aligned into 18 bits: the single byte 'M' (77) gives 77<<10 =
            // 78848, whose top 6 bits are 19 ('T') and next 6 are 16 ('Q'), producing "TQ==".
            int triplet = (bytes[numberOfFullBlocks * 3] & 0xFF) << 10 | (n == 2 ? (bytes[numberOfFullBlocks * 3 + 1] & 0xFF) << 2 : 0);
            encoded[numberOfChars - 4] = alphabet[triplet >> 12];
            encoded[numberOfChars - 3] = alphabet[(triplet >>> 6) & 0x3F];
            encoded[numberOfChars - 2] = (n == 2 ? alphabet[triplet & 0x3F] : '=');
            encoded[numberOfChars - 1] = '=';
        }
 
        return encoded;    	
    }
    
    private static char[] encodeAll(final byte[] bytes)
    {
        int n = bytes != null ? bytes.length : 0;
        
        /*
         * can encode empty data
         */
        if(n == 0) 
        	return new char[0];
 
        int numberOfFullBlocks = n / 3;
        // The same size as in encodeRange, ceil(n/3)*4; null input has already been treated as
        // empty.
        char[] encoded = new char[((n - 1) / 3 + 1) << 2];
        int byteIndex = 0;
        int charIndex = 0;
 
        for(int index = 0; index < numberOfFullBlocks; index++)
        {
            int triplet = (bytes[byteIndex++] & 0xFF) << 16 | (bytes[byteIndex++] & 0xFF) << 8 | (bytes[byteIndex++] & 0xFF);
            encoded[charIndex++] = alphabet[(triplet >>> 18) & 0x3F];
            encoded[charIndex++] = alphabet[(triplet >>> 12) & 0x3F];
            encoded[charIndex++] = alphabet[(triplet >>> 6) & 0x3F];
            encoded[charIndex++] = alphabet[triplet & 0x3F];
        }
 
        if((n -= numberOfFullBlocks * 3) > 0) // 1 or 2 leftover bytes
        {
            int triplet = (bytes[numberOfFullBlocks * 3] & 0xFF) << 10 | (n == 2 ? (bytes[numberOfFullBlocks * 3 + 1] & 0xFF) << 2 : 0);
            encoded[encoded.length - 4] = alphabet[triplet >> 12];
            encoded[encoded.length - 3] = alphabet[(triplet >>> 6) & 0x3F];
            encoded[encoded.length - 2] = (n == 2 ? alphabet[triplet & 0x3F] : '=');
            encoded[encoded.length - 1] = '=';
        }
 
        return encoded;
    }
    
    public static final String encode(byte bytes[])
    {
    	return new String(encodeAll(bytes));
    }
    
    public static final String encodeWithLength(byte bytes[], int length)
    {
    	return new String(encodeRange(bytes, length));
    }
 
    public static final byte[] decode(final String s)
    {
        int n = s != null ? s.length() : 0;
        
        /*
         * can decode empty strings
         */
        if(n == 0) 
        	return new byte[0];
 
        int i, j, z, numberOfIgnoredCharacters;
        
        /*
         * not divisible by 4
         */
        if((n - (numberOfIgnoredCharacters = numberOfIgnoredCharacters(s))) % 4 != 0) 
        	return null;
 
        // count trailing padding to compute the number of bytes
        for(z = 0, i = n; i > 1 && decodeTable[s.charAt(--i)] <= 0; )
        {
            if(s.charAt(i) == '=') z++;
        }
 
        // For "TQ==" this is 4*6/8 = 3 bytes minus 2 padding, which gives 1 byte.
        byte[] decoded = new byte[((n - numberOfIgnoredCharacters) * 6 >> 3) - z];
 
        for(i = 0, j = 0, z = decoded.length; j < z; )
        {
            int value = 0;
 
            for(int k = 0; k < 4; k++)
            {
                int octet = decodeTable[s.charAt(i++)];
 
                // Each valid character fills the next 6 bits from the top of a 24-bit group; an
                // ignored one decrements k so it takes no slot.
                if(octet >= 0) value |= octet << (18 - (k * 6));
                else k--;
            }
 
            decoded[j++] = (byte)(value >> 16);
 
            // Stops at the computed length so that padding bits never become output bytes.
            if(j < z)
            {
                decoded[j++] = (byte)(value >> 8);
                if (j < z) decoded[j++] = (byte)(value);
            }
        }
 
        return decoded;
    }
    
    /**
     * Counts characters whose table entry is -1; '=' is not counted because it maps to 0.
     */
    private static final int numberOfIgnoredCharacters(final String s)
    {
        int count = 0;
 
        for(int index = 0, n = s.length(); index < n; index++)
        {
            if(decodeTable[s.charAt(index)] < 0) count++;
        }
 
        return count;
    }
}
