package com.garsadex.config;

class SafeConfigManagerHolder {
    static final SafeConfigManager instance = new SafeConfigManager();
}
