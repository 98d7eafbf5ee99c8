/*
 * Runtime-retained method annotation, readable through reflection, that carries a name, return,
 * conversion and doze flags, and two string arrays for permissions and their rationales.
 */
package com.jaltatia.mobile.hybridframework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JavascriptFunction {
	String name() default "";
	boolean hasReturn() default false;
	boolean convertJS() default false;
	boolean doze() default false;
	String[] permissions() default {};
	String[] permissionRationales() default {};
}
