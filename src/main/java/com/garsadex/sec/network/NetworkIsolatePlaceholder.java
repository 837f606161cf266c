/*
 * Empty package-private class with no members, state or behavior.
 */
package com.garsadex.sec.network;

class NetworkIsolatePlaceholder {

}
