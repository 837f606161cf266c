/*
 * Empty package-private class with no fields or methods.
 */
package com.garsadex.ssl.safeapp;

class SafeAppStub {
}
