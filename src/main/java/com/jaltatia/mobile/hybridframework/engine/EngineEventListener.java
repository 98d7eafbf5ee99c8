/*
 * Empty concrete class with no members, so its instances have only Object behavior.
 */
package com.jaltatia.mobile.hybridframework.engine;

public class EngineEventListener {
}
