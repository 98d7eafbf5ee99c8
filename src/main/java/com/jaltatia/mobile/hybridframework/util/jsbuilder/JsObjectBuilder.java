package com.jaltatia.mobile.hybridframework.util.jsbuilder;

import com.jaltatia.mobile.hybridframework.util.JSObjConvertor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JavaScript object text that stands for a native object in the page. It always holds
 * id and hostId; each function calls the plug-in through the bridge with its own name and this.id
 * as the first arguments. Adding a name again replaces its value in place.
 */
public class JsObjectBuilder {

	private final Map<String, String> mMembers = new LinkedHashMap<String, String>();

	public JsObjectBuilder(int id, int hostId) {
		addProperty("id", id);
		addProperty("hostId", hostId);
	}

	/**
	 * Adds a string property, quoted as a JavaScript string.
	 */
	public void addProperty(String name, String value) {
		addProperty(name, value, false);
	}

	/**
	 * With raw true, value is taken as JavaScript text as it is (for example an object literal).
	 */
	public void addProperty(String name, String value, boolean raw) {
		mMembers.put(name, raw ? value : JSObjConvertor.convertJS(value));
	}

	public void addProperty(String name, int value) {
		mMembers.put(name, String.valueOf(value));
	}

	public void addProperty(String name, long value) {
		mMembers.put(name, String.valueOf(value));
	}

	public void addFunction(String jsName, String javaMethod, String className, String extraArgs) {
		addFunction(jsName, javaMethod, className, extraArgs, null);
	}

	/**
	 * Adds jsName:function(){guardJs exec('RDCloud://className/javaMethod/'+this.hostId,
	 * ['jsName',this.id,extraArgs], false, false);}. extraArgs is JavaScript text (for example
	 * "arguments[0]") and may be null, as may guardJs, which runs first and may return early.
	 */
	public void addFunction(String jsName, String javaMethod, String className, String extraArgs,
			String guardJs) {
		StringBuilder sb = new StringBuilder("function(){");
		if (guardJs != null) {
			sb.append(guardJs);
		}
		sb.append("exec('RDCloud://").append(className).append('/').append(javaMethod)
				.append("/'+this.hostId, ['").append(jsName).append("',this.id");
		if (extraArgs != null) {
			sb.append(',').append(extraArgs);
		}
		sb.append("], false, false);}");
		mMembers.put(jsName, sb.toString());
	}

	public String build() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : mMembers.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
