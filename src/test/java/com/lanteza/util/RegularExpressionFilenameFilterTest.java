package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.junit.jupiter.api.Test;

class RegularExpressionFilenameFilterTest
{
	@Test
	void acceptsOnlyMatchingNames()
	{
		RegularExpressionFilenameFilter filter = new RegularExpressionFilenameFilter(".*\\.mp4");
		assertTrue(filter.accept(new File("."), "sample.mp4"));
		assertFalse(filter.accept(new File("."), "sample.flv"));
	}
}
