/*
 * Hooks that bracket a pass over an application instance's media casters with start and stop
 * calls, and give a boolean answer per caster for validation and for reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
