package com.mivorio.dev455392.app1050208;

public class ServiceBinder<T> extends android.os.Binder {
	public final java.lang.ref.WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new java.lang.ref.WeakReference<>(service);
	}
}
