/*
 * Bean Validation validator that delegates to the object's own isValid and, on failure, disables
 * the default violation so that only violations added through the context are reported.
 */
package com.lanteza.wms.rest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ConfigBaseValidator
implements ConstraintValidator<ConfigBaseValid, ConfigBase>
{
	public void initialize(ConfigBaseValid configbasevalid) {
	}

	public boolean isValid(ConfigBase configbase, ConstraintValidatorContext constraintvalidatorcontext)
	{
		boolean flag = configbase.isValid(constraintvalidatorcontext);
		if(!flag)
			constraintvalidatorcontext.disableDefaultConstraintViolation();
		return flag;
	}
}
