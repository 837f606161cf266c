/*
 * Adapts the app logger to LogPrinter, forwarding each print and format call unchanged to the
 * matching static Log method.
 */
package com.garsadex.ssl.vpn.common;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.vpn.client.service.log.LogPrinter;

public class LogAdapter implements LogPrinter {
	@Override
	public void println(int priority, String tag, String message) {
		Log.log(priority, tag, message);
	}

	@Override
	public String format(String message, StackTraceElement element) {
		return Log.formatMessage(message, element);
	}

}
