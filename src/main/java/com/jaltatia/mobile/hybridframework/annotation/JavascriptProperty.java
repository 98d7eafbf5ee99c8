/*
 * Runtime-retained field annotation that pairs a required name with an optional value, which
 * defaults to an empty string.
 */
package com.jaltatia.mobile.hybridframework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JavascriptProperty {
	String name();
	String value() default "";
}
