package com.jaltatia.mobile.hybridframework.engine;

/**
 * The framework's page scripts. RDScript defines rd and exec, the bridge to native code: exec
 * sends {url:'RDCloud://class/method/hostId', args, hasReturn, convertJS} through prompt(), and
 * RDCloudClientDelegate answers it. Function arguments are kept in rd._cb and sent by name, so
 * native code can call them back. RDCloudApplication appends rd.require to RDScript.
 */
public class RDCloudScript {

	public static String RDScript = "javascript:window.rd=window.rd||{};rd._cb=rd._cb||[];"
			+ "rd._arg=function(a){if(a===undefined||a===null)return null;"
			+ "if(typeof a=='function'){rd._cb.push(a);return 'rd._cb['+(rd._cb.length-1)+']';}"
			+ "if(typeof a=='object')return JSON.stringify(a);return String(a);};"
			+ "window.exec=function(url,args,hasReturn,convertJS){var a=[];"
			+ "for(var i=0;args&&i<args.length;i++){a.push(rd._arg(args[i]));}"
			+ "var ret=prompt(JSON.stringify({url:url,args:a,hasReturn:!!hasReturn,convertJS:!!convertJS}),'RDCloud');"
			+ "if(!hasReturn)return;if(convertJS&&ret){return eval('('+ret+')');}return ret;};";

	/**
	 * Runs when a page starts loading; %s is the view's name.
	 */
	public static String Pre_RDScript = "javascript:window.rd=window.rd||{};rd.window=rd.window||{};rd.window.name='%s';";

	/**
	 * Runs after RDScript: gives rd.window the functions of the Window plugin.
	 */
	public static String getJsFix() {
		return "rd.window=rd.require('window')||rd.window;";
	}
}
