/*
 * Wraps a service object so that a client receiving this binder gets that object back through
 * getService.
 */
package com.ralmevel.lacrimapp;

import android.os.Binder;

public class ServiceBinder<S> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
