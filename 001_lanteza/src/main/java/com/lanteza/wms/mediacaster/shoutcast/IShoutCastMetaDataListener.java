/*
 * Adds and removes the listeners that receive IShoutCastMetaDataNotify callbacks.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
