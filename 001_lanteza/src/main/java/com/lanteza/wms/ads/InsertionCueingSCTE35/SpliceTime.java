package com.lanteza.wms.ads.InsertionCueingSCTE35;

public class SpliceTime
{
}
