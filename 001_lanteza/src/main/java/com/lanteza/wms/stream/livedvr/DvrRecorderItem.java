package com.lanteza.wms.stream.livedvr;

public class DvrRecorderItem
{
}
