package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);
	// a section's header is in: true to have the section when it is complete
	public boolean headerNotify(MPEG2Section section);
	public void sectionNotify(MPEG2Section section, boolean discontinuity);
}
