package com.lanteza.wms.stream;

public interface IMediaStreamH264SEINotify
{
}
