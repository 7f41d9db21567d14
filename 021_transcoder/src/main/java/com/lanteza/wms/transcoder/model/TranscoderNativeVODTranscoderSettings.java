package com.lanteza.wms.transcoder.model;

/**
 * The settings that a VOD transcode passes to the native codec library with its frames. No code
 * of the project fills any of them, so it holds none.
 */
public class TranscoderNativeVODTranscoderSettings
{
}
