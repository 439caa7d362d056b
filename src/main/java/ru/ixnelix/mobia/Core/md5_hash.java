/*
 * Computes the lowercase hex MD5 digest of a string's default-charset bytes, returning an empty
 * string if MD5 is unavailable.
 */
package ru.ixnelix.mobia.Core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class md5_hash {

	public static final String get_hash(String s) {
	    try {
	    	
	        // Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest)
			{
				// Masking with 0xFF prevents negative bytes from sign-extending; padding turns
				// 0x0A into "0a", giving 32 characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
	        return hexString.toString();
	        
	    }
	    catch(NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }
	    return "";
	}

}
