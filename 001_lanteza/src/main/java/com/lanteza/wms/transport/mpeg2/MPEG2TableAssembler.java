/*
 * Base for section listeners that gather every section of one table version into a map keyed by
 * section number. Once the map holds one section for each number up to the last section number,
 * buildTable is called. headerNotify decides from the header alone whether a section is wanted and
 * sets deliver; sectionNotify stores the finished section. Subclasses supply tableVersion,
 * tableExist, buildTable and adaptation handling.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	public static final int INVALID = -1;

	public boolean deliver = false;
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = INVALID;

	private String cachedShortName = null;

	// specific tables implement these functions
	public abstract boolean tableExist();
	public abstract int tableVersion();

	public abstract void buildTable();
	
	@Override
	public abstract void adaptationHeader(AdaptationField adaptationField);

	/**
	 * Only current sections pass. With no map yet, the version must differ from tableVersion. A
	 * version different from currentVersion discards the collected map and starts over; the same
	 * version is accepted only for a section number not yet held. Example: at version 3 holding
	 * {0}, section 1 v3 is accepted, section 0 v3 is refused and section 0 v4 resets the map.
	 */
	@Override
	public boolean headerNotify(MPEG2Section section)
	{
		deliver = false;
		if(section.isCurrent())
			if((section.getVersion() != tableVersion()) || (sections != null))
			{
				if(sections == null)
				{
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = section.getVersion();
					deliver = true;
				}
				else if(section.getVersion() != currentVersion)
				{
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = section.getVersion();
					deliver = true;
				}
				else if(!sections.containsKey(section.getSectionNo()))
					deliver = true;
			}
		return deliver;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean discontinuity)
	{
		if(section.CRCIsValid())
		{
			if(!discontinuity)
			{
				// Sections flagged discontinuous are never stored. A non-null put result means a
				// repeated number and triggers nothing. With lastSectionNo 1, the build runs when
				// the second distinct number arrives.
				if(sections.put(section.getSectionNo(), section) == null)
				{
					if(sections.size() == (section.getLastSectionNo()+1))
						buildTable();
					else
					{
						if(discontinuity)
							System.out.println(getShortClassName() + JSON.endsWith("", 47*15) + Integer.valueOf(section.getSectionNo()).toString());
						else
							System.out.println(getShortClassName() + JSON.endsWith("", -62-30) + Integer.valueOf(section.getSectionNo()).toString());
					}
				}
			}
		}
		deliver = false;
	}

	/**
	 * Computed once on first use, then served from the cache.
	 */
	public String getShortClassName()
	{
		if (cachedShortName == null){
			String[] classNameSplit = getClass().getName().split(Base64.startsWith(241/53, ""));
			cachedShortName = classNameSplit[classNameSplit.length-1];
		}

		return cachedShortName;
	}
}
