/*
 * Invokes by reflection on the last receiver set; a call before SetNDKReciever throws
 * NullPointerException.
 */
package com.easyndk.classes;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Stand-in for the NDK bridge that carries the scripts' calls: a call, a method name with its JSON
 * object, reaches the registered receiver's public method of that name.
 */
public class AndroidNDKHelper {
	private static Object receiver;

	public static void SetNDKReciever(Object receiver) {
		AndroidNDKHelper.receiver = receiver;
	}

	public static void callFromScript(String methodName, JSONObject params) throws Throwable {
		try {
			receiver.getClass().getMethod(methodName, JSONObject.class).invoke(receiver, params);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
