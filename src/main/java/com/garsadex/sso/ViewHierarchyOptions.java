/*
 * Flags ViewHierarchy reads to skip the view pass or join coded ids.
 */
package com.garsadex.sso;

public final class ViewHierarchyOptions {
  public boolean skipViewTree = false;
  public boolean encodeCodedId = false;
}
