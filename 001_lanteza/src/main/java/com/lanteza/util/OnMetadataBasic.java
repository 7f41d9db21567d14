/*
 * Plain holder with public fields: numeric entries are doubles and text entries are Strings,
 * defaulting to 0 and null until filled in.
 */
package com.lanteza.util;

/**
 * The common fields of an onMetaData data event.
 */
public class OnMetadataBasic
{
	public double audiochannels = 0;
	public double audiodatarate = 0;
	public double audioinputvolume = 0;
	public double audiosamplerate = 0;
	public double avclevel = 0;
	public double avcprofile = 0;
	/**
	 * The display, frame and plain width and height pairs are separate fields; nothing here keeps
	 * them consistent.
	 */
	public double displayHeight = 0;
	public double displayWidth = 0;
	public double frameHeight = 0;
	public double frameWidth = 0;
	public double framerate = 0;
	public double height = 0;
	public double videodatarate = 0;
	public double videokeyframe_frequency = 0;
	public double width = 0;
	/**
	 * Codec ids are kept as strings, not numbers.
	 */
	public String audiocodecid = null;
	public String audiodevice = null;
	public String author = null;
	public String copyright = null;
	public String creationdate = null;
	public String description = null;
	public String keywords = null;
	public String presetname = null;
	public String rating = null;
	public String title = null;
	public String videocodecid = null;
	public String videodevice = null;
}
