package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader data slot of MediaReaderMP3 (its nodeData field); the reader keeps none in it.
 */
public class MediaReaderMP3NodeData
{
}
