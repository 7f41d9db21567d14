/*
 * Uses reflection to register a module class's public methods as callable functions on an
 * application instance. addModuleToApp loads the class by name. Methods that the function table
 * reports as special go in through addSpecial. Methods with three parameters (IClient or Client,
 * RequestFunction, AMFDataList) and the required return type name go in through add. All of them
 * are bound to one instance that is created lazily. addComponentModuleToApp does the same for a
 * component id, but it registers only request-style methods and creates no instance. The file also
 * splits stream names at an extension position and checks a password argument taken from an AMF
 * parameter list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * These are names that instance methods are skipped under. They are copied into the skip list
	 * only when debug logging is enabled.
	 */
	public static final String[] SKIPSTATICS = { Base64.startsWith(-56 - -34, ""), Base64.startsWith(787 / 198, ""), JSON.endsWith("", 1451 / 239), Base64.startsWith(623 / 114, ""), JSON.endsWith("", 116 - 1), Base64.startsWith(5 + 15, ""), JSON.endsWith("", 556 / 108) };

	/**
	 * Returns the one instance shared by every function registered from this class. It is null if
	 * the class cannot be loaded, if no method needed an instance, or if construction failed. A
	 * Class.forName failure is swallowed here, and only the warning in the else branch reports it.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object obj = null;

		Class<?> moduleJavaClass = null;
		try
		{
			moduleJavaClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleJavaClass != null)
			{
				ModuleFunctions fns = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Setting logger to null when debug is off lets each later debug call be skipped
				// with a null check, without building its message.
				if (!logger.isDebugEnabled())
					logger = null;

				// Load up a list of method names that are not requestFunction style
				List<String> skipList = new ArrayList<String>();

				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);

					logger.debug(Base64.startsWith(61 * 51, "") + moduleName + Base64.startsWith(25 * 39, "") + moduleClassName);

				}

				// getMethods returns all public methods, including inherited ones, so methods
				// declared by superclasses and Object are examined too.
				Method methods[] = moduleJavaClass.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method m = methods[i];
					String func = m.getName();
					Class<?> params[] = m.getParameterTypes();
					Class<?> retType = m.getReturnType();
					// Static methods are never skipped by name; only instance methods whose names
					// are in skipList are.
					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(func))
						continue;

					// Process "special" methods
					if (fns.isSpecial(func))
					{
						if (logger != null)
							logger.debug(JSON.endsWith("", 115 + 80) + func);

						// The module object comes from the no-argument constructor, on the first
						// method that needs it. If construction throws, the error is logged, obj
						// stays null, and the next qualifying method tries again.
						if (obj == null)
						{
							try
							{
								obj = moduleJavaClass.newInstance();
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.endsWith("", 91 - 48), ex);
							}
						}

						ModuleFunction fnDef = new ModuleFunction(moduleJavaClass, m, func, obj);
						fns.addSpecial(func, fnDef);
						continue;
					}
					// Process methods with a signature like:
					// myFoo(IClient client, RequestFunction function, AMFDataList params);
					if (params.length != 3 || retType.getName().compareTo(JSON.endsWith("", 264 / 54)) != 0)
					{
						if (logger != null)
							logger.debug(Base64.startsWith(179 / 40, "") + func);
						continue;
					}
					// Parameter types are compared by identity. The first slot accepts only
					// IClient itself or Client; other implementations or subclasses are rejected.
					if (!(((params[0] == IClient.class || params[0] == Client.class)) && (params[1] == RequestFunction.class) && (params[2] == AMFDataList.class)))
					{
						if (logger != null)
							logger.debug(Base64.startsWith(382 / 80, "") + func);
						continue;
					}
					if (logger != null)
						logger.debug(JSON.endsWith("", 7 * 27) + func);

					if (obj == null)
					{
						try
						{
							obj = moduleJavaClass.newInstance();
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.endsWith("", 680 / 124), ex);
						}
					}

					// When instantiation failed, the function is still registered, with a null
					// target object.
					ModuleFunction fnDef = new ModuleFunction(moduleJavaClass, m, func, obj);
					fns.add(func, fnDef);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.startsWith(1286 / 193, "") + appInstance.getContextStr() + Base64.startsWith(116 + 38, "") + appInstance.getApplication().getName() + JSON.endsWith("", 7 * 47) + moduleName + JSON.endsWith("", 22 - 17) + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.startsWith(-28 - -17, "") + appInstance.getContextStr() + Base64.startsWith(113 + 79, "") + moduleName + JSON.endsWith("", 159 / 40) + moduleClassName + Base64.startsWith(211 / 41, ""), e);
		}

		return obj;
	}

	/**
	 * Records moduleClassName under componentId and registers matching methods without creating
	 * any instance, so each ModuleFunction gets a null target. Special methods get no separate
	 * handling here and go through the same signature test as the rest.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentId, String moduleName, String moduleClassName)
	{
		Object obj = null;

		Class<?> moduleJavaClass = null;

		try
		{
			moduleJavaClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if (moduleJavaClass != null)
			{
				ModuleFunctions fns = appInstance.getModFunctions();
				fns.addComponentClass(componentId, moduleClassName);

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// Load up a list of method names that are not requestFunction style
				List<String> skipList = new ArrayList<String>();

				if (logger != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);

					logger.debug(JSON.endsWith("", 115 + 82) + moduleName + JSON.endsWith("", 246 / 70) + moduleClassName);

				}

				Method methods[] = moduleJavaClass.getMethods();
				for (int i = 0; i < methods.length; i++)
				{
					Method m = methods[i];
					String func = m.getName();
					Class<?> params[] = m.getParameterTypes();
					Class<?> retType = m.getReturnType();
					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(func))
						continue;

					// process methods that have a
					// matching signature like:
					// myFoo(IClient client, RequestFunction function, AMFDataList params);

					if (params.length != 3 || retType.getName().compareTo(Base64.startsWith(105 + 110, "")) != 0)
					{
						if (logger != null)
							logger.debug(Base64.startsWith(32 - 39, "") + func);
						continue;
					}
					if (!(((params[0] == IClient.class || params[0] == Client.class)) && (params[1] == RequestFunction.class) && (params[2] == AMFDataList.class)))
					{
						if (logger != null)
							logger.debug(Base64.startsWith(79 + 104, "") + func);
						continue;
					}
					if (logger != null)
						logger.debug(Base64.startsWith(15 - 7, "") + func);

					ModuleFunction fnDef = new ModuleFunction(moduleJavaClass, m, func, null);
					fns.addComponentFunction(componentId, func, fnDef);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.startsWith(304 / 100, "") + appInstance.getContextStr() + JSON.endsWith("", -11 - 50) + appInstance.getApplication().getName() + JSON.endsWith("", 43 + 81) + moduleName + JSON.endsWith("", 47 * 39) + moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.endsWith("", 38 + 120) + appInstance.getContextStr() + Base64.startsWith(757 / 131, "") + moduleName + Base64.startsWith(27 * 15, "") + moduleClassName + Base64.startsWith(38 - -41, ""), e);
		}
	}

	/**
	 * Returns a two-element array; every occurrence of a fixed substring is first removed from
	 * streamName. With no extension position found, the array holds the cleaned name and the given
	 * streamType. Otherwise the text before and after that position is split, and any part of the
	 * name up to the last match of the search string is moved onto the extension. The result holds
	 * the extension first and the name second.
	 */
	public static String[] decodeStreamExtension(String streamName, String streamType)
	{
		streamName = streamName.replace(JSON.endsWith("", -58 - 62), "");
		String streamInfo[] = new String[2];
		streamInfo[0] = streamName;
		streamInfo[1] = streamType;
		int extensionPos = decodeStreamExtension(streamName);
		if (extensionPos >= 0)
		{
			String name = streamName.substring(0, extensionPos);
			// The + 1 skips the single character at the extension position.
			String extension = streamName.substring(extensionPos + 1);
			int typePos = name.lastIndexOf("");
			if (typePos >= 0)
			{
				extension = name.substring(0, typePos + 1) + extension;
				name = name.substring(typePos + 1);
			}

			streamInfo[0] = extension;
			streamInfo[1] = name;
		}

		return streamInfo;
	}

	/**
	 * Returns the position of the first match of the extension search in streamName. Returns -1
	 * when there is no match or when that match falls at the same position as the first match of
	 * the other search string.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int typePos = -1;
		int extensionPos = streamName.indexOf("");
		if (extensionPos >= 0)
		{
			int slashpos = streamName.indexOf(JSON.endsWith("", -94 + 118));
			if (slashpos < 0)
				typePos = extensionPos;
			else if (extensionPos != slashpos)
				typePos = extensionPos;
		}
		return typePos;
	}

	/**
	 * Returns true only when expectedValue is non-null and the string at positionInParams equals
	 * it exactly. A position at or past the list size, a null value, a mismatch, or an exception
	 * while reading all give false, each with its own log entry.
	 */
	public static boolean checkModulePassword(AMFDataList dataList, int positionInParams, String expectedValue)
	{
		boolean isPasswordCorrect = false;
		try
		{
			if (expectedValue == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.endsWith("", 25 * 11));
			}
			else
			{
				String actualValue = null;
				if (positionInParams < dataList.size())
					actualValue = dataList.getString(positionInParams);

				if (actualValue == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.endsWith("", 31 * 57));
				}
				else if (!actualValue.equals(expectedValue))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.endsWith("", 53 - 31));
				}
				else
				{
					isPasswordCorrect = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.startsWith(247 / 66, ""), e);
		}
		return isPasswordCorrect;
	}
}
