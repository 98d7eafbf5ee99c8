/*
 * Runtime annotation on classes rather than fields that gives the table name; name has no default
 * and must be set.
 */
package com.jaltatia.mobile.hybridframework.util.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.TYPE} )
public @interface DatabaseTable {
	public String name();
}
