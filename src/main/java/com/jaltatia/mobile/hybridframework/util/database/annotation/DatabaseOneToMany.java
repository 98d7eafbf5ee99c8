/*
 * Runtime field annotation for a one-to-many link, naming the column and the class of the related
 * objects; both members must be set, as neither has a default.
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
public @interface DatabaseOneToMany {
	/**
	 * 一对多名字
	 * @return
	 */
	public String columnName();
	/**
	 * 一对多关联对象class
	 * @return
	 */
	public Class<?> targetClass();
}
