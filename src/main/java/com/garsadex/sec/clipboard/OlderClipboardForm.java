package com.garsadex.sec.clipboard;

import android.content.IClipboard;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Calls an IClipboard method in the form an older platform declares it, found by name and
 * argument count: the interface compiled against has only the current platform's form.
 */
final class OlderClipboardForm {

    private OlderClipboardForm() {
    }

    static Object call(IClipboard service, String name, Object... args) throws RemoteException {
        try {
            for (Method method : IClipboard.class.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    return method.invoke(service, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RemoteException(e.toString());
        }
        throw new RemoteException("IClipboard." + name + " with " + args.length + " arguments not found");
    }
}
