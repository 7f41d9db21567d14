/*
 * Bean Validation constraint for configuration classes: placing it on a type makes
 * ConfigBaseValidator check the whole object. message, groups and payload are the members the
 * specification requires.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

// Bean validation of a configuration object through its own isValid (ConfigBaseValidator).
@Constraint(validatedBy = ConfigBaseValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBaseValid
{
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
