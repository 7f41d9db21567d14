package com.lanteza.wms.rtp.module;

public class RTPSAPEvent
{
}
