/*
 * Exposes one shared CustomValue instance through a mutable static field.
 */
package com.garsadex.sso;

class SsoValueHolder {
    public static CustomValue sharedValue = new CustomValue();
}
