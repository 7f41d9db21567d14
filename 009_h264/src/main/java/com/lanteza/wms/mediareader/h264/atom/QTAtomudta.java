package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User data atom: the name, the hint info entries and the payload type that the parser finds in it.
 */
public class QTAtomudta extends QTAtom
{
	String name = null;
	int paytType = -1;
	String paytStr = null;
	Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
