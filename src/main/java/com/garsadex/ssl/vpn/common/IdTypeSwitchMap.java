/*
 * Declares a package-private class with no members at all.
 */
package com.garsadex.ssl.vpn.common;

class IdTypeSwitchMap {
}
