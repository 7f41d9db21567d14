package com.lanteza.wms.vhost;

import java.util.ArrayList;

/**
 * The host ports (listening addresses and their handlers) of a virtual host, in the order of
 * its configuration.
 */
public class HostPortList extends ArrayList<HostPort>
{
	private static final long serialVersionUID = 1L;
}
