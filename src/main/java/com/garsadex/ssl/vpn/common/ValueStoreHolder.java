/*
 * Holder idiom: the single ValueStore is created when this class first initializes.
 */
package com.garsadex.ssl.vpn.common;

class ValueStoreHolder {
    static final ValueStore instance = new ValueStore();
}
