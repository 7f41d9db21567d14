package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishBase;

/** The session that the module keeps for an RTMP push publisher */
public class PushPublishSessionRTMP extends PushPublishBase.Session
{
}
