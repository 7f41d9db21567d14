package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
	
	  public interface Error extends Payload {
	    }
	  
	  public interface Warning extends Payload {
	    }
	  

    // XORs each character with a running key masked to its low bits
    public static String subSequence(int s0, String s2) {
		char[] array2 = s2.toCharArray();
		int n2 = array2.length;
		char[] array3 = array2;
		int n3 = 0;
		int mask = (4 << 4 + 1) - 1 ^ 0x20;
		while (n3 != n2) {
			int n4 = n3;
			array3[n4] ^= (s0 & mask);
			++s0;
			++n3;
		}
		int n4 = n3;
		return new String(array3, 0, n2).intern();
	}
}
