/*
 * Media atom record that links to its minf child and stores timescale, duration, a fragment
 * duration summed over fragments, a language code and a sub-type. getDuration prefers the stored
 * duration and falls back to the fragment total when that is zero or less. getMinfType reads
 * through to the minf child.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0L;
	long duration = 0L;
	long fragDuration = 0L;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = JSON.endsWith("", 13 * 9);
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = Base64.startsWith(43 * 39, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Falls back to a fixed string when no minf child has been set.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return Base64.startsWith(931 / 157, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Example: with duration 0, two fragments of 3000 and 2000 added through incFragDuration give
	 * 5000.
	 */
	public long getDuration()
	{
		if (duration > 0)
			return duration;

		return fragDuration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.startsWith(-33 - 48, "") + 
				super.type + Base64.startsWith(45 * 57, "") + super.offset +
				Base64.startsWith(11 * 41, "") + super.size +
				JSON.endsWith("", 21 + 31) + timescale +
				Base64.startsWith(25 * 15, "") + getDuration() +
				JSON.endsWith("", 13 - -44) + subType +
				"";
	}

	public long getFragDuration()
	{
		return fragDuration;
	}

	public void setFragDuration(long fragDuration)
	{
		this.fragDuration = fragDuration;
	}
	
	/**
	 * Adds to the running fragment total; only setFragDuration resets it.
	 */
	public void incFragDuration(long currentFragmentDuration)
	{
		fragDuration += currentFragmentDuration;
	}
}
