/*
 * Implemented by each authentication method; init receives the configured item before use.
 */
package com.lanteza.wms.authentication;

public interface IAuthenticate
{
	public void init(AuthenticationItem authenticationItem);
}
