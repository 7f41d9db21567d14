package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A list of configuration items under an XPath, each found by its key XPath; the key fills the variable keyName.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	String xpath() default "";

	String keyxpath() default "";

	String keyName() default "";
}
