/*
 * Callback interface that receives a CrontabEvent through onCronEvent.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
