/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garsadex.awork;

class WorkPlaceholder {

}
