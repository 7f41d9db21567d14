/*
 * Holds a manifest template string and a map of named variables, each stored under the name it had
 * when added. It is filled either through the constructors or through setManifest and putVariable.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEGDashProfileManifest
{
	private String manifest = null;
	/**
	 * Holds one entry per name, so adding a variable whose name is already present replaces the
	 * earlier one.
	 */
	private Map<String, MPEGDashProfileManifestVariable> variables = new HashMap<String, MPEGDashProfileManifestVariable>();
	
	public MPEGDashProfileManifest()
	{
		
	}
	
	public MPEGDashProfileManifest(String manifest)
	{
		this.manifest = manifest;
	}

	/**
	 * Copies the given map's entries, so later changes to the caller's map are not seen here,
	 * though the variable objects are shared.
	 */
	public MPEGDashProfileManifest(String manifest, Map<String, MPEGDashProfileManifestVariable> variables)
	{
		this.manifest = manifest;
		this.variables.putAll(variables);
	}

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}

	public void putVariable(MPEGDashProfileManifestVariable variable)
	{
		// Keyed by the name at insertion time, so renaming the variable afterwards leaves it under
		// its old key.
		variables.put(variable.getName(), variable);
	}

	public MPEGDashProfileManifestVariable getVariable(String variableName)
	{
		return variables.get(variableName);
	}

	/**
	 * Builds a fresh list on each call, so changing the list never touches the map. The order
	 * follows HashMap iteration and is not fixed.
	 */
	public List<String> getVariableNames()
	{
		List<String> variableList = new ArrayList<String>();
		variableList.addAll(variables.keySet());
		return variableList;
	}
	
}
