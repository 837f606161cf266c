/*
 * An empty package-private class with no fields or methods.
 */
package com.garsadex.sso;

class SsoReserved {
}
