/*
 * Abstract partial implementation of ICodecConfigInfoVideo whose getNALUnitLen always returns
 * zero; subclasses supply every other getter.
 */
package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{

	@Override
	public int getNALUnitLen()
	{
		return 0;
	}
}
