/*
 * Adds to IHTTPProvider an init step, a path match test, request filter strings and an
 * authentication method setting.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public void setRequestFilters(String requestFilters);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
