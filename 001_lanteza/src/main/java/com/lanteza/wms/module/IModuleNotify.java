/*
 * Callbacks for a module item being loaded or unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
