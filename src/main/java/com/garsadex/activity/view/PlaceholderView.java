/*
 * Declares an empty class with no fields or methods.
 */
package com.garsadex.activity.view;

class PlaceholderView {
}
