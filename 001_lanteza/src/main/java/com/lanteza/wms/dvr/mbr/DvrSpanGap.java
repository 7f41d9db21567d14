package com.lanteza.wms.dvr.mbr;

public class DvrSpanGap
{
}
