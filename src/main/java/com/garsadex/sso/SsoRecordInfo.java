/*
 * Chooses the SSO API URL and protocol version from the server version string. An empty version,
 * or one below 7.6.3, gets version 1 and the API path appended to defaultUrl. Newer servers get
 * version 2 and a URL routed through baseUrl, with the host embedded after /web/0/https/0/.
 */
package com.garsadex.sso;

import android.text.TextUtils;

import com.garsadex.ssl.vpn.common.VersionUtils;

import java.util.Locale;

public class SsoRecordInfo {

  public final String baseUrl;
  public final int version;
  public final String url;

  public SsoRecordInfo(String defaultUrl, String baseUrl, String serverVersion) {
    this.baseUrl = baseUrl;
    if (TextUtils.isEmpty(serverVersion)) {
      this.version = 1;
      this.url = String.format(Locale.getDefault(), "%s%s", defaultUrl, "/cgi-bin/php-cgi/html/appSsoApi.php");
      return;
    }

    // Normalises case and drops a leading M, so M7.6R3 and m7.6r3 both reduce to 7.6R3, which
    // becomes 7.6.3 below and selects version 2.
    serverVersion = serverVersion.toUpperCase();

    if (serverVersion.startsWith("M")) {
      serverVersion = serverVersion.substring(1);
    }

    // only servers at M7.6R3 and above need the https web prefix
    String versionForCompare;
    if (serverVersion.contains("R")) {
      versionForCompare = serverVersion.replace("R", ".");
    } else {
      versionForCompare = serverVersion;
    }

    if (VersionUtils.compare(versionForCompare, "7.6.3") < 0) {
      this.version = 1;
      this.url = String.format(Locale.getDefault(), "%s%s", defaultUrl, "/cgi-bin/php-cgi/html/appSsoApi.php");
    } else {
      this.version = 2;
      String host = defaultUrl;
      if (host.startsWith("http://") || host.startsWith("https://")) {
        host = host.replaceFirst("(http|https)://", "");
      }
      this.url = String.format(Locale.getDefault(), "%s/web/0/https/0/%s%s", baseUrl, host,
              "/cgi-bin/php-cgi/html/appSsoApi.php");
    }
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "SSORecordInfo url:%s, sso version:%d", url, version);
  }
}
