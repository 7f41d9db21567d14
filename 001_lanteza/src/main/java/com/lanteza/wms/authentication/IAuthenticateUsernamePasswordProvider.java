/*
 * Looks up the stored password of a user name; setClient passes the client.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;

public interface IAuthenticateUsernamePasswordProvider
{
	public void setClient(IClient client);
	public String getPassword(String username);
}
