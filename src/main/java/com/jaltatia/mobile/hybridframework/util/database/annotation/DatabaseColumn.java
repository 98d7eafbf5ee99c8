/*
 * Field annotation, readable at runtime, that gives a column's name, whether it may hold null
 * (true by default) and whether it is a foreign key (false by default).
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
public @interface DatabaseColumn {
	public String name();
	/**
	 * 该列是否可以为null，默认为true
	 * @return
	 */
	public boolean isNullable() default true;
	/**
	 * 该列是否是一个外键
	 * @return
	 */
	public boolean isForeign() default false;
}
