/*
 * Holds the single OAuth2Intents, created when this class is first used.
 */
package com.garsadex.sso2;

/**
 * 单例内部私有类，用于延迟初始化。
 */
class OAuth2IntentsHolder {
    static final OAuth2Intents instance = new OAuth2Intents();
}
