package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Small replacement for the Restlet library, which no registry serves: marks the method of a resource that answers GET.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get
{
}
