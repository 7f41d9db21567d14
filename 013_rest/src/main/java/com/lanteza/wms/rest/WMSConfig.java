package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A configuration resource: its REST path template, the HTTP verbs it answers and the XML file it is stored in.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	String restLocation() default "";

	String restVerbs() default "";

	String xmlFilename() default "";
}
