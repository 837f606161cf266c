package com.garsadex.config;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's settings for this app, as loaded by {@link SafeConfigManager} from the settings file
 * /garsadex-config.properties; each key there is the name of a field below. Fields not in the file
 * keep the values given here.
 */
public class SafeConfig {

    // files
    public boolean fileCryptEnabled;
    public boolean separateEnabled;
    public boolean allowClearSecureData;

    // copy/paste and share
    public int copyPasteControl;
    public int degreeControl;
    public Set<String> controlWhiteList = new HashSet<String>();
    public boolean shortcutBlockEnabled;
    public String appPolicyConfig;

    // network
    public boolean networkHookEnabled;
    public int networkInterceptMode;
    public boolean networkIsolationEnabled;
    public boolean secureNetworkRequired;

    // vpn and login
    public boolean vpnEnabled;
    public String vpnAddress;
    public String userName;
    public String password;
    public int userType;
    public boolean savedUser;
    public boolean savedPassword;
    public boolean shareSession;
    public boolean sharedMode;
    public int packType;
    public int platform;
    public boolean intranetDetectEnabled;
    public String intranetDetectHost;
    public int intranetDetectPort;

    // app and sso
    public String appId;
    public String ssoId;
    public boolean ssoEnabled;
    public boolean webViewSsoEnabled;
    public boolean lockEnabled;
    public boolean photoProtectEnabled;
    public boolean mediaProtectEnabled;

    // look
    public String landscapeBackground;
    public String portraitBackground;
    public String tabletBackImage;
    public String phoneBackImage;
}
