/*
 * Proxy handler around one provider binder that throws a RemoteException for every call except
 * asBinder when its authority is the external-storage documents provider, and forwards all calls
 * for other authorities.
 */
package com.garsadex.sec.providerhook;

import android.os.RemoteException;

import com.garsadex.activityhook.HookInstaller;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class DocumentsProviderGuard implements InvocationHandler {

	private final String authority;

	private final Object target;

	public DocumentsProviderGuard(String authority, Object target) {
		this.authority = authority;
		this.target = target;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// asBinder is forwarded even for the refused authority, so the proxy can still hand back
		// the underlying binder.
		if ("asBinder".equals(method.getName())) {
			return HookInstaller.invokeUnwrapped(target, method, args);
		}

		if ("com.android.externalstorage.documents".equals(authority)) {
			throw new RemoteException("not support  access external storage in safe app!");
		}
		return HookInstaller.invokeUnwrapped(target, method, args);
	}
}
