/*
 * Builds display labels from numeric codes by joining a fixed prefix with a suffix chosen by a
 * switch. getLevelName and getTableName each map one code, and getTableAndLevelName combines them.
 * All text comes from the Severity and Utils string lookups, and no state is kept between calls.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		
		String baseName = Severity.subSequence(35 - 33, "") ;
			// Levels 0 through 3 each append their own suffix, and any other value, including
			// negatives, gets the default suffix.
			switch(level)
			{
				case 0:
					baseName += Utils.substring("", 9 * 63);
				break;
				
				case 1:
					baseName += Severity.subSequence(-61 + 110, "");
				break;
				
				case 2:
					baseName += Utils.substring("", 118 + 81);
				break;
				
				case 3:
					baseName += Utils.substring("", 98 + 115);
				break;
				
				default:
					baseName += Utils.substring("", 118 - 20);
				break;
			
			}
		return baseName;
	}
	
	
	public static String getTableName(int tableType)
	{
		String tableName = Utils.substring("", 16 + 3);
		// Table types 0 through 2 have their own suffix, and other values use the default.
		switch(tableType)
		{
			case 0:
				tableName += Severity.subSequence(25 * 57, "");
			break;
			
			case 1:
				tableName += Utils.substring("", 61 * 5);
			break;
			
			case 2:
				tableName += Severity.subSequence(942 / 239, "");
			break;
			
			default:
				tableName+=Severity.subSequence(27 * 55, "");
			break;
			
		}
		
		return tableName;
	}
	
	
	
	public static String getTableAndLevelName(int level, int tableType)
	{
		String tableLevelName = ""+ ' ';
		
		// At level 0 the table type is never read, so calls (0, 2) and (0, 5) return the same
		// text.
		if (level == 0)
			tableLevelName += getLevelName(level) + Severity.subSequence(55 - -8, "");
		else
			tableLevelName += getLevelName(level) + ' ' + getTableName(tableType);
		// The result always begins and ends with one space.
		return tableLevelName + ' ';
	}
	
}
