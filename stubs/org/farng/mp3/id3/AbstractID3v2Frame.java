/*
 * Replacement for an outside library that no registry serves (ID3 tag reading): one ID3v2 frame, its identifier
 * (such as TIT2) and its body. Written from its callers.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

public class AbstractID3v2Frame
{
	private String identifier = null;
	private AbstractMP3FragmentBody body = null;

	public AbstractID3v2Frame(String identifier, AbstractMP3FragmentBody body)
	{
		this.identifier = identifier;
		this.body = body;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
