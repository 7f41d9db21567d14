package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field shown as an advanced setting of a section, with its default value.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLAdvSetting
{
	String sectionName();

	String name();

	boolean documented() default true;

	boolean hidden() default false;

	boolean hasDefault() default false;

	int defaultInt() default 0;

	long defaultLong() default 0;

	boolean defaultBoolean() default false;

	String defaultString() default "";
}
