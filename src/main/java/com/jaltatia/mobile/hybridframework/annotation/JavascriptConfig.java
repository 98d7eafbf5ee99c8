/*
 * Runtime-retained type annotation, readable through reflection, that carries a domain, a list of
 * property annotations, a PluginData scope and a lifecycle-callback flag.
 */
package com.jaltatia.mobile.hybridframework.annotation;

import com.jaltatia.mobile.hybridframework.framework.PluginData;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JavascriptConfig {
	String domain() default "";
	JavascriptProperty[] properties() default {};
	/**
	 * A class that leaves out scope gets createNew.
	 */
	PluginData.Scope scope() default PluginData.Scope.createNew;
	boolean lifeCycleCallback() default false;
}
