package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field stored under a name in a JSON file, with its default value.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSJSONVariable
{
	String name();

	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;
}
