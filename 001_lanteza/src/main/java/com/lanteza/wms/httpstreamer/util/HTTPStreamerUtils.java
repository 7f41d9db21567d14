package com.lanteza.wms.httpstreamer.util;

public class HTTPStreamerUtils
{
}
