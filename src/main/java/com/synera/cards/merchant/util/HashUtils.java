/*
 * Computes the lowercase hex MD5 of a string's platform-default bytes, and returns null if MD5 is
 * unavailable.
 */
package com.synera.cards.merchant.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{
  public String md5(String s)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte b : messageDigest)
        hexString.append(Integer.toHexString((b & 0xff) | 0x100).substring(1, 3));
      return hexString.toString();
    }
    catch(NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
}
