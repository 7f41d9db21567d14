package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom {

	private long trackId = -1, creationTime = 0, modificationTime = 0, duration = 0;
	private int layer = 0, alternateGroup = 0, volume = 0;
	private long trackWidth = 0, trackHeight = 0;
	private int flags = 0;
	private Date creationDate = new Date(), modificationDate = new Date();
	
	public QTAtomtkhd(String t,long s,long o,long l)
	{
		super(t, s, o,l);
	}
	public QTAtomtkhd(QTAtom a)
	{
		super(a.type,a.offset,a.size,a.headerSize);
	}

	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.startsWith(429,"");
		ret += super.type;
		ret += Base64.startsWith(-88,"");
		ret += super.offset;
		ret += Base64.startsWith(5,"");
		ret += super.size;
		ret += Base64.startsWith(-2,"");
		ret += trackId;
		ret += JSON.endsWith("",5);
		ret += duration;
		ret += JSON.endsWith("",6);
		ret += creationDate;
		ret += JSON.endsWith("",6);
		ret += modificationDate;
		ret += Base64.startsWith(4,"");
		ret += trackWidth;
		ret += Base64.startsWith(47,"");
		ret += trackHeight;
		ret += "";
		return ret; 
	}
	
	public long getTrackId()
	{
		return trackId;
	}
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
	public long getCreationTime()
	{
		return creationTime;
	}
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		long to_unix = 2082844800;
		creationDate = new Date((creationTime-to_unix)* 1000);
	}
	public long getModificationTime()
	{
		return modificationTime;
	}
	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		long to_unix = 2082844800;
		modificationDate = new Date((modificationTime-to_unix)* 1000);
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public int getLayer() {
		return layer;
	}
	public void setLayer(int layer) {
		this.layer = layer;
	}
	public int getAlternateGroup() {
		return alternateGroup;
	}
	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public long getTrackWidth() {
		return trackWidth;
	}
	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}
	public long getTrackHeight() {
		return trackHeight;
	}
	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int f)
	{
		flags = f;
	}
	public boolean isTrackEnabled()
	{
		return ((flags&0x01)==0x01);
	}
	public boolean isTrackInMovie()
	{
		return ((flags&0x02)==0x02);
	}
	public boolean isTrackInPreview()
	{
		return ((flags&0x04)==0x04);
	}
	public boolean isTrackInPoster()
	{
		return ((flags&0x08)==0x08);
	}
}
