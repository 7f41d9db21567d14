/*
 * ModulesConfig holds the module list of one application, served at a REST location for GET and
 * PUT and stored in Application.xml. After an XML load the modules are numbered in document order
 * and sorted. Before a save the list is sorted by order, the vhost and application name are
 * re-read from string variables, and the applications info cache is updated before the base save
 * runs. Membership checks go through Module.equals, so the class name decides identity.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/modules", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class ModulesConfig extends ApplicationConfigBase
{

	/**
	 * Items are written as repeated Module elements with no wrapper. Each is keyed by its Name
	 * under modulename, the placeholder that Module's XPath bindings use.
	 */
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<Module> modulesList = new ArrayList<Module>();

	public ModulesConfig()
	{
		super();
	}

	public ModulesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<Module> getModulesList()
	{
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList)
	{
		this.modulesList = modulesList;
	}

	public boolean contains(Module module)
	{
		// List.contains calls the argument's equals, so this matches any element with the same
		// class name, compared case-sensitively.
		return modulesList.contains(module);
	}

	public boolean contains(String moduleClassName)
	{
		// The match is case-insensitive and skips modules with a null class name; a null list
		// gives false. The |= keeps scanning after a hit without changing the result.
		boolean containsModule = false;
		if (modulesList != null)
		{
			for (Module m : modulesList)
			{
				if (m.className != null)
				{
					containsModule |= m.className.equalsIgnoreCase(moduleClassName);
				}
			}

		}

		return containsModule;
	}

	public boolean remove(Module module)
	{
		return modulesList.remove(module);
	}

	public boolean add(Module module)
	{
		// A module whose class name is already present is not added a second time, yet the call
		// still reports true.
		if (modulesList.contains(module))
			return true;

		return modulesList.add(module);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node node, String path)
	{
		boolean rc = super.loadXMLNode(node, path);
		if (rc)
		{
			// Any Order read from the file is replaced by the module's position: three modules get
			// 0, 1 and 2, so the following sort keeps document order.
			int i = 0;
			for (Module module : modulesList)
			{
				module.setOrder(i++);
			}
			Collections.sort(modulesList);
		}

		return rc;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Sorting here writes modules in ascending order, so one added with order 99 is saved
		// last.
		Collections.sort(modulesList);
		vhost = getStringVariable(Utils.substring("", 76 + 38));
		appName = getStringVariable(Severity.subSequence(1102 / 192, ""));
		// The cache is updated before super.saveObject, so it reflects this list even if the save
		// then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity securityObject)
	{
		// The two placeholder values fill restLocation through getUrl before the object is fetched
		// and cast.
		HashMap map = new HashMap();
		map.put(Severity.subSequence(122 - 46, ""), vhostName);
		map.put(Utils.substring("", 55 - -41), appName);
		String url = getUrl(map, ModulesConfig.class);
		return (ModulesConfig) getObjectFromREST(url, ModulesConfig.class, securityObject);
	}

}
