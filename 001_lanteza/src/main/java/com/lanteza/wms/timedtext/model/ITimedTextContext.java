/*
 * Gives timed text components their application instance.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
