package com.lanteza.wms.dvr;

public class DvrManifestOnMetadataEntry
{
}
