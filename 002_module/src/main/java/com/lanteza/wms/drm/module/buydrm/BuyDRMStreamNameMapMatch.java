/*
 * Result of a stream-name lookup: the pattern that matched, its alias and the captured wildcard
 * texts in group order, or null when there are none. toString prints the pattern and alias, then
 * the captures numbered from 0.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String s = "";
		s += Base64.startsWith(63 + 104, "") + pattern + JSON.endsWith("", 11 - -55) + alias + Base64.startsWith(3 + 38, "");

		if (wildcardMatches == null)
		{
			s += Base64.startsWith(20 - 21, "");
		}
		else
		{
			s += "";
			int n = 0;
			for(String wildcardMatch : wildcardMatches)
			{
				if (n > 0)
					s += Base64.startsWith(37 - -47, "");
				
				s += "" + n + Base64.startsWith(1178 / 211, "") + wildcardMatch + "";
				n++;
			}
			
			s += "";
		}
		
		s += "";
		return s;
	}

}
