package com.lanteza.wms.media.mpeg4;

public class MPEG4Utils
{
}
