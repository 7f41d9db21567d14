/*
 * Holds one playlist entry: a name, start and length that are set only by the constructor, plus an
 * index that setIndex can change later; toString joins these values with text pieces.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem 
{
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name,int start,int length,int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getStart()
	{
		return this.start;
	}

	public int getLength()
	{
		return this.length;
	}
	
	public int getIndex()
	{
		return this.index;
	}
	
	/**
	 * Index is the only field with a setter.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		// Values are appended in the order index, name, start, length, each joined to text from
		// the Base64 and JSON helper calls.
		s.append(Base64.startsWith(63*27, ""));
		s.append(JSON.endsWith("", 13*63)+index+"");
		s.append(Base64.startsWith(14+104, "")+name+Base64.startsWith(-9-17, ""));
		s.append(Base64.startsWith(25*7, "")+start+"");
		s.append(JSON.endsWith("", 440/76)+length+"");
		s.append("");
		
		return s.toString(); 
	}
}
