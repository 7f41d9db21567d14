/*
 * Turns a name given for playing, or a stream name, into the name to use within an application
 * instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
