package com.garsadex.sso.web;

/**
 * Represents search options: two flags and an optional pattern.
 * <p>
 * The {@link #EMPTY} instance represents a no-op (all defaults).
 */
public final class SearchOptions {
    public static final SearchOptions EMPTY = new SearchOptions(false, false, null);
    public final boolean caseSensitive;
    public final boolean exactMatch;
    public final String pattern;

    /**
     * Creates search options with the specified case sensitivity,
     * exact-match flag, and search pattern.
     *
     * @param caseSensitive    whether the search is case-sensitive
     * @param exactMatch       whether exact matching is required
     * @param pattern          the search pattern string, or {@code null} for no pattern
     */
    public SearchOptions(boolean caseSensitive, boolean exactMatch, String pattern) {
        this.caseSensitive = caseSensitive;
        this.exactMatch = exactMatch;
        this.pattern = pattern;
    }
}
