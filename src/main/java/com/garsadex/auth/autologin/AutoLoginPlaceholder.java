/*
 * Empty package-private class with no members or behavior.
 */
package com.garsadex.auth.autologin;

class AutoLoginPlaceholder {

}
