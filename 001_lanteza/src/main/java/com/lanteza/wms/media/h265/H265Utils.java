package com.lanteza.wms.media.h265;

public class H265Utils
{
}
