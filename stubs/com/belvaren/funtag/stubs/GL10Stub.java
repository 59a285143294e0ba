/*
 * Stand-in for the renderer: a GL10 that draws nothing. Every call is accepted and answers 0, false
 * or null, as a driver with no screen would.
 */
package com.belvaren.funtag.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GL10Stub {

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						Class<?> type = method.getReturnType();
						if (type == boolean.class) return Boolean.FALSE;
						if (type == int.class) return Integer.valueOf(0);
						if (type == float.class) return Float.valueOf(0);
						if (type == long.class) return Long.valueOf(0);
						if (type == String.class && method.getName().equals("toString")) return "GL10Stub";
						// glGetString gives null here; a real driver returns a string.
						return null;
					}
				});
	}
}
