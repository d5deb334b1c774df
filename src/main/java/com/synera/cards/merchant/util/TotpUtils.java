package com.synera.cards.merchant.util;

import android.util.Log;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP/TOTP codes from HMAC-SHA1, with a key given as a String.
 */
public class TotpUtils {

    // These are used to calculate the check-sum digits.
    // 						0 1 2 3  4   5    6     7      8
    private static final int[] DIGITS_POWER = {1,10,100,1000,10000,100000,1000000,10000000,100000000 };

    /**
     * This method converts a String to Byte[]
     */

    private static byte[] convertStringToBytes(String x) {

        // Each char keeps only its low 8 bits, so only 8-bit characters map to themselves.
        byte [] msg = new byte[x.length()];
        for(int i = x.length()-1; i >= 0; i--){
            msg[i] = (byte)x.charAt(i);
        }

        return msg;
    }

    /**
     * This method computes the HmacSHA1 of a message with the given key.
     */

    private static byte[] sha1(byte [] key, byte[] msg){
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(key, "RAW");
            mac.init(secretKey);
            byte[] digest = mac.doFinal(msg);
            return digest;
        } catch (GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }

    /**
     * Returns past+future+1 codes for consecutive time steps. Index i holds step (now - past + i),
     * so index past is the current step. Example: past 1 and future 1 give the codes for steps
     * n-1, n and n+1.
     */
    public static String[] getTotps(String key,int time_step,int digits,int past,int future)
    {
        int totalTotps = (past+future);
        String[] totps = new String[totalTotps+1];

        Long now = System.currentTimeMillis();
        // This is the number of whole time steps since the epoch, not seconds. A time_step of 0
        // throws ArithmeticException.
        Long currentStep = Long.valueOf(now/(time_step*1000));


        Log.d("mymy totptime",currentStep+";");

        for(int i=0 ;i <= totalTotps;i++)
        {
            String time = String.valueOf(i+currentStep-past);
            String totp = generateTotp(key,time,String.valueOf(digits));
            totps[i]=totp;
        }

        return totps;
    }

    public static String getTotp(String key,int time_step,int digits)
    {
        Long now = System.currentTimeMillis();
        Long currentStep = Long.valueOf(now/(time_step*1000));
        String time = String.valueOf(currentStep);
        String totp = generateTotp(key,time,String.valueOf(digits));
        return totp;
    }

    /**
     * This method generates a TOTP value for the given
     * set of parameters.
     *
     * @param key          : the shared secret, one byte per character
     * @param time       : a value that reflects a time
     * @param returnDigits : number of digits to return
     *
     * @return: a numeric String in base 10 with
     *              returnDigits digits
     */

    public static String generateTotp(String key, String time, String returnDigits){
        // Must be 0..8 to index DIGITS_POWER. A value of 9 or more throws
        // ArrayIndexOutOfBoundsException.
        int codeDigits = Integer.valueOf(returnDigits);

        // Pad the counter to 16 characters
        while (time.length() < 16)
            time = "0" + time;

        // Get the characters in a Byte[]
        byte[] msg = convertStringToBytes(time);

        byte[] k = convertStringToBytes(key);
        byte[] hash = sha1(k,msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        int otp = binary % DIGITS_POWER[codeDigits];

        String result = Integer.toString(otp);
        // Left-pads with zeros to the exact length, e.g. 4567 with 6 digits becomes "004567".
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }
}
