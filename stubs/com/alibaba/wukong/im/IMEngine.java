// Stand-in for the WuKong IM SDK (not served here): one instance of each service.
package com.alibaba.wukong.im;

import java.util.HashMap;

public class IMEngine {

	private static HashMap<Class<?>, Object> mservices = new HashMap<Class<?>, Object>();

	public static synchronized <T> T getIMService(Class<T> serviceClass) {
		Object service = mservices.get(serviceClass);
		if (null == service) {
			try {
				service = serviceClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
			mservices.put(serviceClass, service);
		}
		return serviceClass.cast(service);
	}
}
