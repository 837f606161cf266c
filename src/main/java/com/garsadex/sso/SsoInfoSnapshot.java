/*
 * The fields are final references, yet the two maps stay mutable, and mergeSnapshots writes into
 * them. Both maps are keyed by the same SSO info keys. The no-argument form gives empty maps and
 * null auth info.
 */
package com.garsadex.sso;

import java.util.HashMap;
import java.util.Map;

// 记录ssoInfo详细数据+解析后的ssoInfo数据
public final class SsoInfoSnapshot {

    public final AuthInfo authInfo;
    public final Map ssoInfo;
    public final Map resolvedValues;

    public SsoInfoSnapshot(AuthInfo authInfo, Map ssoInfo, Map resolvedValues) {
        this.authInfo = authInfo;
        this.ssoInfo = ssoInfo;
        this.resolvedValues = resolvedValues;
    }

    public SsoInfoSnapshot() {
        this.authInfo = null;
        this.ssoInfo = new HashMap();
        this.resolvedValues = new HashMap();
    }

}
