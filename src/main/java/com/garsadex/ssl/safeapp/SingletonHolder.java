package com.garsadex.ssl.safeapp;

class SingletonHolder {
    static final ActivityLockManager instance = new ActivityLockManager();
}
