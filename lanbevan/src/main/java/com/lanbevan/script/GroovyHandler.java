/*
 * Wraps an ActionListener as a callback with named parameters. getHandlerAction stores the
 * listener, the interface name used as the event command, and the parameter names; the invoke
 * paths fill a HashMap of name to value, set it as the ActionEvent source and call
 * actionPerformed, and the listener answers by putting a value under groovy_interface_return,
 * which is then returned.
 */
package com.lanbevan.script;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 构造groovy回调函数，通过ActionListener来实现
 */
public class GroovyHandler {
    private HashMap<String, Object> mPara = new HashMap<String, Object>();
    private ArrayList<String> mParaNameList = new ArrayList<String>();
    private String mInterfaceName = null;
    /**
     * When true, the null-argument and count checks also print a stack trace after their stderr
     * message.
     */
    public static boolean mDebug = false;
    private ActionListener mActionListener = null;
    private ActionEvent mActionEvent = null ;
	private static String GROOVY_RETURN_NAME = "groovy_interface_return";

	/**
	 * Returns null, with a stderr message, when the listener or name is null or a parameter name
	 * equals the reserved key.
	 */
	public static GroovyHandler getHandlerAction(ActionListener actionListener, String interfaceName, String... paraNames) {
		GroovyHandler ret = new GroovyHandler();
		if (actionListener == null) {
			System.err.println("actionListener can't be null!");
			if (mDebug) {
				new Throwable().printStackTrace();
			}
			return null;
		}

		if (interfaceName == null) {
			System.err.println("interfaceName can't be null!");
			if (mDebug) {
				new Throwable().printStackTrace();
			}
			return null;
		}
		ret.mActionEvent = new ActionEvent("", 0, interfaceName);
		ret.mInterfaceName = interfaceName;
		ret.mActionListener = actionListener;

		for (String paraName : paraNames) {
			if (GROOVY_RETURN_NAME.equals(paraName)) {
				System.err.println("Para name can't be " + GROOVY_RETURN_NAME + "!");
				return null;
			}
			ret.mParaNameList.add(paraName);
		}
		return ret;
	}

    /**
     * Binds by position: names ("a","b") and invoke(1, 2) give {a=1, b=2}. Clearing precedes the
     * count check, so a mismatch leaves the map empty and returns null.
     */
    public Object invoke(Object... paras) {
		mPara.clear();
        if (paras.length != mParaNameList.size()) {
            System.err.println("paras size should equal to paraNames size!");
            if (mDebug) {
                new Throwable().printStackTrace();
            }
            return null;
        }
        for (int i = 0; i < mParaNameList.size(); i++) {
            mPara.put(mParaNameList.get(i), paras[i]);
        }
		return runHandlerAction();
    }

	private Object runHandlerAction() {
		mActionEvent.setSource(mPara);
		mActionListener.actionPerformed(mActionEvent);
		return mPara.get(GROOVY_RETURN_NAME);
	}

	/**
	 * Adopts the caller's map itself, so the listener's writes, including the result key, appear
	 * in it afterwards.
	 */
	public static Object invokeHandler(ActionListener actionListener, String actionName, HashMap<String, Object> paras) {
		GroovyHandler ret = getHandlerAction(actionListener, actionName);
		if (ret == null) {
			return null;
		}
		ret.mPara = paras;
		ret.mParaNameList = new ArrayList<String>(paras.keySet());
		return ret.runHandlerAction();
	}

    /**
     * Alternating name, value pairs: ("a", 1, "b", 2) gives {a=1, b=2}; an odd count is accepted
     * only as one HashMap, which is used directly. A non-String name throws ClassCastException at
     * the cast.
     */
    public static Object invokeHandler(ActionListener actionListener, String actionName, Object... paraNameValues) {
		GroovyHandler ret = getHandlerAction(actionListener, actionName);

		if (ret == null) {
			return null;
		}

        if (paraNameValues.length % 2 != 0) {
            if (paraNameValues.length == 1 && paraNameValues[0] instanceof HashMap) {
                ret.mPara = (HashMap<String, Object>) paraNameValues[0];
                ret.mParaNameList = new ArrayList<String>(ret.mPara.keySet());
				return ret.runHandlerAction();
            } else {
                System.err.println("paraNameValues should be paraName, paraValue list!");
                if (mDebug) {
                    new Throwable().printStackTrace();
                }
                return null;
            }
        }

        for (int i = 0; i < paraNameValues.length; i += 2) {
            ret.mParaNameList.add((String) paraNameValues[i]);
            ret.mPara.put((String) paraNameValues[i], paraNameValues[i + 1]);
        }

		return ret.runHandlerAction();
    }
}
