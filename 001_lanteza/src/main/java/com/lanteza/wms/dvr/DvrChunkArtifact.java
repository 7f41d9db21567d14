package com.lanteza.wms.dvr;

public class DvrChunkArtifact
{
}
