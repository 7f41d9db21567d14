package com.lanteza.wms.transcoder.model;

/**
 * A log line that the native codec library queued: its level (1 debug .. 5 fatal) and the
 * context (type and index of the coder) that it was written for, -1 for none.
 */
public class TranscoderLogStatement
{
	public int level = 2;
	public int contextType = -1;
	public long contextIndex = 0;
	public String statement = "";

	public TranscoderLogStatement()
	{
	}

	public TranscoderLogStatement(int level, int contextType, long contextIndex, String statement)
	{
		this.level = level;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
		this.statement = statement;
	}
}
