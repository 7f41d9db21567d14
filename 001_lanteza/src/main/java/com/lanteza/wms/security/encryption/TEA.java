/*
 * Encrypts a string into lowercase hex and decrypts such hex back to a string, using a 128-bit key
 * built from at most the first 16 characters of the key string. Text becomes bytes, which are
 * packed low byte first into 32-bit words. The words are mixed in place over 6 + 52/n full passes,
 * then unpacked and hex-encoded. Decrypt runs the same steps in reverse order with subtraction,
 * starting its sum at rounds times delta and counting down to zero. The two public methods share
 * only the private byte, word and hex helpers.
 */
package com.lanteza.wms.security.encryption;

import java.util.Arrays;

import com.lanteza.util.Base64;

public class TEA
{
	public static String encrypt(String strData,String strKey)
	{
		// A trailing partial group of bytes fills only the low end of its word, so 5 bytes give
		// two words, the second holding one byte.
		int[] v = bytesToInts(stringToBytes(strData));
		// Only up to four words of the key are used; a key shorter than 16 bytes leaves its later
		// words zero.
		int[] keyInts = bytesToInts(stringToBytes(strKey.length()>16 ? strKey.substring(0,16) : strKey));
		int[] k = new int[4];
		
		// the key is always four words; missing words are zero
		for (int i=0; i<k.length; i++)
			if (i<keyInts.length)
				k[i]=keyInts[i];
			else
				k[i]=0;
		
		int n=v.length;
		
		if (n==0)
			return "";
	    
	    if (n == 1)
	    {
	    	// the algorithm needs at least two words, so pad v to n=2
	    	v = Arrays.copyOf(v, 2);
	    	n = 2;
	    }
	    
	    int z = v[n-1];
	    int y = v[0];
	    
	    int delta = (int)0x9e3779b9;
	    int sum,q;
	    // The pass count uses integer division, so Math.floor has no effect: n=2 gives 32 passes,
	    // n=10 gives 11 and n=60 gives 6.
	    for(q=(int)Math.floor(6 + 52/n),sum=0;
	    	q-->0;) 
	    {
	      sum += delta;
	      // Bits 2 and 3 of sum are combined with p&3 to pick which key word each step uses, so
	      // the choice changes from pass to pass.
	      int e = sum >>> 2 & 3;
	      int p=0;
	      for (p=0;p<n-1;p++) 
	      {
	        y = v[p+1];
	      	int temp1 = (z >>> 5 ^ (y << 2));
	      	int temp2 = (y >>> 3 ^ (z << 4));
	        int temp3 = sum ^ y;
	        int temp4 = (int)(k[p & 3 ^ e]);
	        int temp5 = z^temp4;
	        // z carries the word just updated into the next step, and int additions wrap modulo
	        // 2^32.
	        z = v[p] += (temp1 + temp2) ^ (temp3 + temp5);
	      }
	
	      // The last word wraps around to v[0], which was already updated in this pass; p equals
	      // n-1 here.
	      y = v[0];
	      int temp1 = z >>> 5 ^ y << 2;
	      int temp2 = y >>> 3 ^ z << 4;
	      int temp3 = sum ^ y;
	      int temp4 = (int)(k[p & 3 ^ e]);
	      int temp5 = z^temp4;
	      
	      z = v[n-1] += (temp1 + temp2) ^ (temp3 + temp5);
	    }
	    
	    // Each word becomes 8 hex characters, so two words give a 16-character result.
	    return bytesToHex(intsToBytes(v));
	}

	public static String decrypt(String strData,String strKey)
	{
		int[] v = bytesToInts(hexToBytes(strData));
		int[] keyInts = bytesToInts(stringToBytes(strKey.length()>16 ? strKey.substring(0,16) : strKey));
		int[] k = new int[4];
		
		// the key is always four words; missing words are zero
		for (int i=0; i<k.length; i++)
			if (i<keyInts.length)
				k[i]=keyInts[i];
			else
				k[i]=0;
		
		int n=v.length;
		
		if (n==0)
			return "";
	    
	    int z = v[n-1];
	    int y = v[0];
	    
	    int delta = (int)0x9e3779b9;
	    int sum = 0;
	    // This uses the same pass count as encrypt, so sum starts at q*delta (wrapping) and
	    // reaches zero after exactly q passes.
	    int q=(int)Math.floor(6 + 52/n);
	    
	    for(sum=q*delta; sum != 0; sum -= delta) 
	    {
	      int e = sum >>> 2 & 3;
	      int p=0;
	      // The words are walked from last to first, undoing encrypt's steps in reverse, with y
	      // holding the neighbour just restored.
	      for (p=n-1;p>0;p--) 
	      {
	        z = v[p-1]; 
	      	int temp1 = (z >>> 5 ^ (y << 2));
	      	int temp2 = (y >>> 3 ^ (z << 4));
	        int temp3 = sum ^ y;
	        int temp4 = (int)(k[p & 3 ^ e]);
	        int temp5 = z^temp4;
	        y = v[p] -= (temp1 + temp2) ^ (temp3 + temp5);
	      }
	
	      // After the loop p is 0, so the key word chosen matches the one encrypt used on its
	      // first step.
	      z = v[n-1];
	      int temp1 = z >>> 5 ^ y << 2;
	      int temp2 = y >>> 3 ^ z << 4;
	      int temp3 = sum ^ y;
	      int temp4 = (int)(k[p & 3 ^ e]);
	      int temp5 = z^temp4;
	      
	      y = v[0] -= (temp1 + temp2) ^ (temp3 + temp5);
	    }
	    
	    // Zero bytes added by packing are removed by the trim in bytesToString.
	    return bytesToString(intsToBytes(v));
	}
	
	//byte operations
	//bit operations
	private static int[] bytesToInts(byte[] bytes) 
	{
	    int[] dest = new int[(int)Math.ceil(bytes.length/4.0)];
	    for (int i=0;i<dest.length;i++) 
	    {
	    	dest[i] = 0;
	    	
	    	// Bytes are ORed in from the highest index down, so byte 4i ends in the low 8 bits;
	    	// positions past the array stay zero.
	    	if ((i<<2)+3 < bytes.length)
	    		dest[i] |= bytes[(i<<2)+3] & 0xFF;	        
	        dest[i] <<= 8;
	        
	    	if ((i<<2)+2 < bytes.length)
	    		dest[i] |= bytes[(i<<2)+2] & 0xFF;	        
	        dest[i] <<= 8;
	        
	    	if ((i<<2)+1 < bytes.length)
	    		dest[i] |= bytes[(i<<2)+1] & 0xFF;
	        dest[i] <<= 8;
	        
	        dest[i] |= bytes[i<<2] & 0xFF; 
	    }
	        
	    return dest;
	}
	
	private static byte[] intsToBytes(int[] ints) 
	{
		// Each word yields four bytes, low byte first, which is the inverse of bytesToInts.
		byte[] dest = new byte[ints.length << 2];
	    for (int i=0;i<ints.length;i++) 
	    {
	        dest[(i<<2)+0] = (byte)(ints[i] & 0xFF); 
	        dest[(i<<2)+1] = (byte)((ints[i]>>8) & 0xFF); 
	        dest[(i<<2)+2] = (byte)((ints[i]>>16) & 0xFF); 
	        dest[(i<<2)+3] = (byte)((ints[i]>>24) & 0xFF);  
	    }
	    return dest;
	}
	
	private static String bytesToHex(byte[] bytes) 
	{
	    String dest = "";
	    String strTmp = "";
	    for (int i=0;i<bytes.length;i++) 
	    {
	    	// The & 0xFF turns negative bytes into 0..255, so -1 becomes "ff"; single digits are
	    	// padded, so 10 becomes "0a".
	    	strTmp = Integer.toHexString(((int)bytes[i]) & 0xFF);
	        if (strTmp.length() < 2)
	        	strTmp = "0" + strTmp;
	           
	        dest += strTmp;
	    }
	    
	    return dest;
	}

	private static byte[] hexToBytes(String hex) 
	{
	    // Two hex characters make one byte, and an odd last character is dropped; parseInt throws
	    // on non-hex text, and that exception leaves decrypt.
	    byte[] dest = new byte[hex.length()/2];
	    for(int i=0;i<hex.length()/2;i++)
	    {
	    	dest[i] = (byte)(Integer.parseInt(hex.substring((i<<1),(i<<1)+2),16) & 0xFF);
	    }
	    
	    return dest;
	}
	
	private static String bytesToString(byte[] bytes) 
	{
	    String s = null;
	    
	    try
	    {
	    	// Any exception leaves s null, so decrypt can return null. trim removes every
	    	// character at or below U+0020 at both ends, so leading and trailing spaces in the
	    	// original text are lost too.
	    	s = new String(bytes,Base64.startsWith(15 * 9,""));
	    	s = s.trim();
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    
	    return s;
	}
	
	private static byte[] stringToBytes(String s) 
	{
	    try
	    {
	    	// Returns null if encoding fails.
	    	return s.getBytes(Base64.startsWith(15 + 49,""));
	    }
	    catch (Exception e)
	    {
	    	return null;
	    }
		}
}
