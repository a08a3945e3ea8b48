package com.lanbevan.script;

import java.util.HashMap;

/**
 * Scripts call back through handler with a name and parameter map.
 */
public interface IScriptHandler
{
	/**
	 * 实现这个接口，方便脚本来进行回调
	 * @param handlerName
	 * @param paras
	 */
	public Object handler(String handlerName, HashMap<?, ?> paras);
}
