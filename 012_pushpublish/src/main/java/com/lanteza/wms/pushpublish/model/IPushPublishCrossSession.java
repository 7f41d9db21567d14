package com.lanteza.wms.pushpublish.model;

/**
 * State that push publishing sessions of a virtual host share across reconnects.
 */
public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
