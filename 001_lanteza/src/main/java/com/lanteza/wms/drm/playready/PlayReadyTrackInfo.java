/*
 * Plain holder for one track's encryption settings: its data type, algorithm id, IV size and key
 * id, with a getter and setter for each. It does no checks and no copying.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.startsWith(39 * 47, "");
	private int algorithmId = 0;// Algorithm id in use.
	private int ivSize = 0;// IV size in bytes.
	private byte[] keyId = null;// Identifier of the encryption key.

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyId;
	}

	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}

}
