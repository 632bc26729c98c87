/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 uppercase hex
 * characters, or "" if hashing fails.
 */
package com.dorritra.framework.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

//实现MD5加密算法
public class SecureUtils {

   public static String MD5(String msg) {
      try {
         byte[] source = MessageDigest.getInstance("MD5")
                 .digest(msg.getBytes(Charset.forName("UTF-8")));
         char[] hexChar = "0123456789ABCDEF".toCharArray();
         StringBuilder ret = new StringBuilder(source.length * 2);
         for (byte b : source) {
            // High nibble first, then low; masking with 0x0f drops sign extension, so byte -1
            // gives "FF".
            ret.append(hexChar[(b >> 4) & 0x0f]).append(hexChar[b & 0x0f]);
         }
         return ret.toString();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return "";
   }
}
