package com.lanteza.wms.media.mp3;

public class MP3Utils
{
}
