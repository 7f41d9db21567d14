package com.lanteza.wms.util.crontab;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The columns of a crontab line (minute hour day month weekday year), as CrontabParser.parseString reads them into
 * CrontabFields. The event itself can't be made: CrontabEvent's date format pattern is hidden and its class fails to
 * initialize, and parseString's comment-line test is hidden ("" starts every line). A field's list separator and
 * "all values" mark are hidden too: an empty column stands for every value, and a column names single digits.
 */
class CrontabFieldTest
{
	static CrontabField field(int index, String spec)
	{
		CrontabField field = new CrontabField(false);
		field.init(index, spec);
		return field;
	}

	@Test
	void columnsMatchTheValuesTheyName()
	{
		assertTrue(field(CrontabField.MINUTE_FIELD, "5").isMatch(5));
		assertFalse(field(CrontabField.MINUTE_FIELD, "5").isMatch(6));
		assertTrue(field(CrontabField.HOUR_FIELD, "").isAllValues());
		assertTrue(field(CrontabField.HOUR_FIELD, "").isMatch(17));
		// months are held from 0 and weekdays from 1 (Sunday), as java.util.Calendar counts them
		assertTrue(field(CrontabField.MONTH_FIELD, "3").isMatch(2));
		assertTrue(field(CrontabField.WEEKDAY_FIELD, "0").isMatch(1));
	}

	@Test
	void aColumnThatIsNoNumberIsAnError()
	{
		assertNotNull(field(CrontabField.MINUTE_FIELD, "x").getError());
		assertFalse(field(CrontabField.MINUTE_FIELD, "x").isMatch(0));
	}
}
