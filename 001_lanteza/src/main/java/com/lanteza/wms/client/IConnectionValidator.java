/*
 * Decides whether a ConnectionCounter may grant the connection in a holder.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] obfuscationKey);
}
