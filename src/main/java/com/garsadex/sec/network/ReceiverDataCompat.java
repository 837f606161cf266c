/*
 * Reads the intent field of the framework class ActivityThread$ReceiverData by reflection. The
 * field is looked up once, when this class loads.
 */
package com.garsadex.sec.network;

import android.content.Intent;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.ReflectionHelper;

import java.lang.reflect.Field;

public final class ReceiverDataCompat {

    private static final Field receiverDataIntentField;

    static {
        Field field = null;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread$ReceiverData");
            field = ReflectionHelper.findField(clazz, "intent");
        } catch (Exception ignored) {
        }
        // If the lookup failed, the field stays null. getIntent then throws inside its try, logs
        // the error and returns null.
        receiverDataIntentField = field;
    }

    public static Intent getIntent(Object message) {
        try {
            // message is expected to be a ReceiverData instance. Any other object also ends in the
            // catch and yields null.
            return (Intent)receiverDataIntentField.get(message);
        }
        catch (Exception e) {
            Log.error("ReceiverDataCompat", "get ReceiverData.intent failed", e);
            return null;
        }
    }
}
