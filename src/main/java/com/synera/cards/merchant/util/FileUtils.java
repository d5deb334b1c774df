/*
 * Stores named string values in the "myname" SharedPreferences and reads them back, falling back
 * to private app files; it also offers file deletion, existence checks and MD5 hashing.
 * readFileAsString checks preferences first. On a miss it reads the file through
 * readFileAsString_old and writes the value into preferences, so later reads skip the file.
 * isFileExist follows the same order. In writeFile and readFileAsString the "path" argument is
 * used as a preference key.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.synera.cards.merchant.helper.AccountHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class FileUtils {
	private static String key_format = "A%sS";
	
	public static String getExternalPath(){
		return Environment.getExternalStorageDirectory().getPath();	
	}
	
	public static String[] getFileList(Context context){
		return context.fileList();
	}
	
	public static void deleteSdCardFile(String path, Context context){
		File file = new File(path);        	
		if(file.exists()) {
			file.delete();
		}
	}

	
	public static void deleteFile_old(String path, Context context){
		context.deleteFile(path);
	}

	/**
	 * commit writes synchronously, so a value stored here can be read back at once.
	 */
	public static void writeFile(String path, String contents, Context context) {
		SharedPreferences settings = context.getSharedPreferences("myname", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(path, contents);
		editor.commit();
	}
	
	public static boolean isFileExist(String filename, Context context) {
		SharedPreferences settings = context.getSharedPreferences("myname", 0);
		if(settings.contains(filename))
			return true;
		else{
			return isFileExist_old(filename, context);
		}
	}
	
	public static boolean isFileExist_old(String filename, Context context) {
        try {
            FileInputStream fileInputstream = context.openFileInput(filename);
            fileInputstream.close();
            return true;
        } catch (Exception e) {
           e.printStackTrace();
           return false;
        }
  }


	public static String readFileAsString(String path, String default_value, Context context) {
		SharedPreferences settings = context.getSharedPreferences("myname", 0);
		// A stored value is returned as it is, including an empty string, and default_value is not
		// used.
		if(settings.contains(path))
			return settings.getString(path, null);
		else{
			String value = readFileAsString_old(path, default_value, context);
			// Copies the value read from the file, or default_value when there is no file, into
			// preferences.
			writeFile(path, value, context);
			return value;
		}
	}
	
	public static String readFileAsString_old(String filename, String default_value, Context context) {
		String ret = default_value;
		// Becomes true only when at least one line was read. A missing file keeps default_value,
		// an existing empty file gives "", and readLine drops line breaks, so the lines "AB" and
		// "CD" give "ABCD".
		boolean enterm = false;
		try {
			InputStream inputStream = context.openFileInput(filename);
	    	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		    StringBuilder sb = new StringBuilder();
		    String receiveString = "";
		    while ( (receiveString = bufferedReader.readLine()) != null ) {
		    	sb.append(receiveString);
		    	enterm = true;
		    }
		    ret = sb.toString();
		    inputStream.close();
		}catch (Exception e) {}
		// Stored values other than the device UUID are encrypted with a key derived from it
		if(enterm){
			// The UUID entry is never decrypted. Other values are decrypted with key_format, where
			// AccountHelper.getUUID(context) fills %s; if decryption fails, the raw file contents
			// are returned.
			if(!filename.contentEquals("LM_DATA_UUID")){
				try {
					ret = AesUtils.decrypt(String.format(key_format, AccountHelper.getUUID(context)), ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
 	/**
 	 * Hashes the file in 1024-byte chunks until read returns -1; any exception, such as a missing
 	 * file, returns null, and the stream is closed in finally.
 	 */
 	public static String getFileMd5(String file){
 		String md5 = null;
		InputStream is = null;
		try {
		    is = new FileInputStream(file);
		
		    byte[] buffer = new byte[1024];
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    int numRead = 0;
		    while (numRead != -1) {
		        numRead = is.read(buffer);
		        if (numRead > 0){
		            digest.update(buffer, 0, numRead);
		        }
		    }    
		    byte [] md5Bytes = digest.digest();
		    md5 = convertHashToString(md5Bytes);
		} catch (Exception e) {
		    return null;
		} finally{
		    if (is != null) {
		        try{
		            is.close();
		        } catch (Exception e) {}
		    }
		}
		
		return md5;
    }
	
	private static String convertHashToString(byte[] md5Bytes) {
	    String returnVal = "";
	    for (int i = 0; i < md5Bytes.length; i++) {
	        // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero: 0x0a
	        // becomes 266, then "10a", then "0a". A 16-byte digest gives 32 uppercase characters.
	        returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
	    }
	    return returnVal.toUpperCase();
	}
}
