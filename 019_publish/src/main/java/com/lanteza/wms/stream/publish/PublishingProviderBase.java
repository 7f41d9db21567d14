package com.lanteza.wms.stream.publish;

// what the publishing providers share: whether the source's metadata is sent on
public abstract class PublishingProviderBase implements IPublishingProvider
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
