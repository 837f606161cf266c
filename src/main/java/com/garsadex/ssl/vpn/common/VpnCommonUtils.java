package com.garsadex.ssl.vpn.common;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the VPN login code: password result texts, address parsing and
 * device model.
 */
public class VpnCommonUtils {

	/**
	 * Text of a password-change result code (0 is success).
	 */
	public static String getErrorDescription(int errcode) {
		String[] results = LocaleResources.resources.passwordChangeResults;
		if (results != null && errcode >= 0 && errcode < results.length) {
			return results[errcode];
		}
		return LocaleResources.resources.unknownError;
	}

	/**
	 * Text of a password policy error code.
	 */
	public static String formatErrorMessage(int errcode) {
		String[] errors = LocaleResources.resources.passwordPolicyErrors;
		if (errors != null && errcode >= 0 && errcode < errors.length
				&& !TextUtils.isEmpty(errors[errcode])) {
			return errors[errcode];
		}
		return LocaleResources.resources.unknownError;
	}

	/**
	 * Lists the password rules whose bits are set in policyMask, one a line, under the rules hint.
	 * Bit 0 is the minimum length, given by minLength.
	 */
	public static String formatErrorDetail(int policyMask, int minLength) {
		StringBuilder sb = new StringBuilder(LocaleResources.resources.passwordRulesHint);
		appendRules(sb, policyMask, minLength);
		return sb.toString();
	}

	/**
	 * Turns the error the server redirected with (/por/perinfo.csp?pwp_errorcode=&lt;code&gt;...) into
	 * a text: the rule the password broke, under passwordNotComply; anything else is handed back
	 * as it is.
	 */
	public static String errorMessageFromRedirect(String message) {
		if (TextUtils.isEmpty(message)) {
			return message;
		}
		String key = "pwp_errorcode=";
		int start = message.indexOf(key);
		if (start < 0) {
			return message;
		}
		start += key.length();
		int end = start;
		while (end < message.length() && Character.isDigit(message.charAt(end))) {
			end++;
		}
		if (end == start) {
			return message;
		}
		int code;
		try {
			code = Integer.parseInt(message.substring(start, end));
		} catch (NumberFormatException e) {
			return message;
		}
		return LocaleResources.resources.passwordNotComply + "\n" + formatErrorMessage(code);
	}

	private static void appendRules(StringBuilder sb, int mask, int minLength) {
		String[] errors = LocaleResources.resources.passwordPolicyErrors;
		if (errors == null) {
			return;
		}
		for (int i = 0; i < errors.length && i < 31; i++) {
			if ((mask & (1 << i)) == 0 || TextUtils.isEmpty(errors[i])) {
				continue;
			}
			sb.append('\n');
			if (i == 0 && minLength > 0) {
				sb.append(LocaleResources.resources.passwordTooShort).append(' ').append(minLength);
			} else {
				sb.append(errors[i]);
			}
		}
	}

	/**
	 * Dotted IPv4 address to its number (first part highest); 0 when host is not one.
	 */
	public static long ipv4ToLong(String host) {
		if (TextUtils.isEmpty(host)) {
			return 0;
		}
		String[] parts = host.trim().split("\\.");
		if (parts.length != 4) {
			return 0;
		}
		long value = 0;
		try {
			for (String part : parts) {
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255) {
					return 0;
				}
				value = (value << 8) | b;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return value;
	}

	/**
	 * The device model, Base64 encoded on one line.
	 */
	public static String getDeviceModelBase64(Context context) {
		String model = Build.MODEL == null ? "" : Build.MODEL;
		return Base64.encodeToString(model.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
