package com.lanteza.wms.stream.publish;

public class PublishingProviderBase
{
}
