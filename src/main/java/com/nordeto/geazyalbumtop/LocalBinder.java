package com.nordeto.geazyalbumtop;

import android.os.Binder;

/**
 * A {@link Binder} that hands the bound service to callers in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
