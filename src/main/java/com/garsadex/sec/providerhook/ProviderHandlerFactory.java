/*
 * Gives HookInstaller a ProviderRedirectHandler for the delegate it wraps, sharing the Context
 * passed to install and switching redirection on before the handler is returned.
 */
package com.garsadex.sec.providerhook;

import android.content.Context;

import com.garsadex.activityhook.InvocationHandlerFactory;

import java.lang.reflect.InvocationHandler;

final class ProviderHandlerFactory implements InvocationHandlerFactory {

	final Context context;

	ProviderHandlerFactory(Context context) {
		this.context = context;
	}

	@Override
	public InvocationHandler createHandler(Object delegate) {
		ProviderRedirectHandler handler = new ProviderRedirectHandler(context, delegate);
		handler.setEnabled(true);
		return handler;
	}
}
