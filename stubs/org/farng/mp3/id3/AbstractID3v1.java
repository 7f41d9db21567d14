/*
 * Replacement for an outside library that no registry serves (ID3 tag reading): the 128 byte ID3v1 (and v1.1)
 * tag at the end of an MP3 file. Written from its callers and the ID3v1 format.
 */
package org.farng.mp3.id3;

import java.nio.charset.Charset;

public class AbstractID3v1
{
	// the genres that ID3v1 numbers
	private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge",
		"Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
		"Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient",
		"Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
		"Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
		"Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
		"Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
		"Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
		"Hard Rock"};

	private String songTitle;
	private String leadArtist;
	private String albumTitle;
	private String yearReleased;
	private String songComment;
	private String songGenre = "";
	private String trackNumberOnAlbum = "";

	/**
	 * tag: the 128 bytes that start with TAG.
	 */
	public AbstractID3v1(byte[] tag)
	{
		songTitle = field(tag, 3, 30);
		leadArtist = field(tag, 33, 30);
		albumTitle = field(tag, 63, 30);
		yearReleased = field(tag, 93, 4);
		// v1.1: a 0 byte then the track number close the comment
		if (tag[125] == 0 && tag[126] != 0)
		{
			songComment = field(tag, 97, 28);
			trackNumberOnAlbum = String.valueOf(tag[126] & 0xff);
		}
		else
			songComment = field(tag, 97, 30);
		int genre = tag[127] & 0xff;
		if (genre < GENRES.length)
			songGenre = GENRES[genre];
	}

	private static String field(byte[] tag, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
