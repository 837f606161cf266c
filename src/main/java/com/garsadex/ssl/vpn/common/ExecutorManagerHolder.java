/*
 * Holder idiom: instance is created once, when this class first initializes.
 */
package com.garsadex.ssl.vpn.common;

class ExecutorManagerHolder {
    static final ExecutorManager instance = new ExecutorManager();
}
