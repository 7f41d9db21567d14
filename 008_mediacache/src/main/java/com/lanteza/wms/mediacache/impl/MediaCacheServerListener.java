package com.lanteza.wms.mediacache.impl;

/**
 * The media cache's server listener under its first name: the same listener as MediaCacheServerListener2, whose
 * log lines go out under this class.
 */
public class MediaCacheServerListener extends MediaCacheServerListener2
{
}
