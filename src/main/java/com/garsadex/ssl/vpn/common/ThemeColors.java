package com.garsadex.ssl.vpn.common;

/**
 * ARGB colors of the SDK's own views and dialogs.
 */
public class ThemeColors {

	public static final int BLUE_BRIGHT = 0xFF1E88E5;
	public static final int BLUE_DEFAULT = 0xFF2196F3;
	public static final int BLUE_LIGHT = 0xFF90CAF9;
	public static final int BLUE_MEDIUM_ALT = 0xFF64B5F6;
	public static final int BLUE_PALE = 0xFFBBDEFB;
	public static final int BLUE_TINT = 0xFF42A5F5;
	public static final int BLUE_TINT_ALT = 0xFF1976D2;
	public static final int GRAY_BACKGROUND = 0xFFF5F5F5;
	public static final int GRAY_DIVIDER = 0xFFDDDDDD;
	public static final int GRAY_HINT = 0xFF9E9E9E;
	public static final int GRAY_LIGHT = 0xFFEEEEEE;
	public static final int GRAY_LINE = 0xFFD6D6D6;
	public static final int GRAY_MEDIUM = 0xFF757575;
	public static final int GRAY_PALE = 0xFFFAFAFA;
	public static final int GRAY_SOFT = 0xFFBDBDBD;
	public static final int GRAY_TEXT = 0xFF616161;
	public static final int GRAY_WHITE = 0xFFFCFCFC;
	public static final int GREEN_BRIGHT = 0xFF43A047;
	public static final int GREEN_OVERLAY = 0xFF2E7D32;
	public static final int GREEN_PRIMARY = 0xFF4CAF50;
	public static final int GREEN_SUCCESS = 0xFF388E3C;
	public static final int RED_ALT = 0xFFE53935;
	public static final int RED_ERROR = 0xFFD32F2F;
	public static final int SLATE_DARK = 0xFF37474F;
	public static final int TEAL = 0xFF009688;
	public static final int TEAL_ALT = 0xFF00796B;
	public static final int warning = 0xFFFF9800;
}
