/*
 * Runtime field annotation for a one-to-one link; its single name member has no default, so it
 * must be set.
 */
package com.jaltatia.mobile.hybridframework.util.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.FIELD} )
public @interface DatabaseOneToOne {
	/**
	 * 一对一名字
	 * @return
	 */
	public String name();
}
