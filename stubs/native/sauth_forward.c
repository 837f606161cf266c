/*
 * Stand-in for the native library "sauth_forward" (libsauth_forward.so), the VPN gateway client the
 * SDK logs in through. No gateway exists here: this plain stand-in keeps the login parameters it is
 * given and answers a login itself. Its settings are read from sauth-forward.properties (path in the
 * environment variable SAUTH_FORWARD_PROPERTIES, else target/classes/ or src/main/resources/):
 *   gateway-address/gateway-port  vpnInit succeeds for this address only (a setting, this machine)
 *   user/password                 a login carrying both (and no empty field) succeeds
 *   second-factor                 0, or the auth type asked for after the password
 *   second-factor-code            the answer that second login must carry
 *   factor-user/factor-user-type  a second account (same password) always asked for that factor
 *   factor-user-N                 more such accounts, one a factor: asked for auth type N (0-19)
 *   expired-user/expired-note     an account (same password) whose login fails with that note, the
 *                                 server's redirect asking for a password change
 * Results go back through GarsadexAuthForward.vpnCallback(result, authType, note) with result
 * 0 init failed, 1 init done, 2 auth passed (authType = next factor, 20 = complete), 3 auth failed
 * (authType = error code), 4 logged out - the codes AuthManager reads.
 * Also holds stand-ins for the natives of AuthNativesManager, CryptoFilesManager, Crypto, DeviceIDManger
 * and LineSelectionModel, which load this library, and of SFCoreManager, EMMPolicyUpdateManager and
 * LineSelectionTask, which run once HookedApplication has. Line selection: the address given may
 * name several gateway lines, split by ';' (https:// added to a line that names no scheme). One line
 * is selected as given (line type 1). Of several, each is probed with a TCP connect to its host:port
 * at once; the first to answer is selected (line type 2, the one LineSelectManager caches); when none
 * answers within 3 seconds the selection fails.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_PARAMS 64
#define FINISHED 20

static char cfg_addr[64] = "127.0.0.1";
static int cfg_port = 443;
static char cfg_user[128] = "";
static char cfg_password[128] = "";
static int cfg_second_factor = 0;
static char cfg_second_code[128] = "";
static char cfg_factor_user[128] = "";
static int cfg_factor_user_type = 0;
static char cfg_factor_users[FINISHED][128];
static char cfg_expired_user[128] = "";
static char cfg_expired_note[256] = "";
static char cfg_sms_phone[64] = "";
static char cfg_challenge[256] = "";
static long cfg_validity = 3600;
static int cfg_loaded = 0;

static char *param_keys[MAX_PARAMS];
static char *param_values[MAX_PARAMS];
static int param_count = 0;

static char last_error[256] = "";
static int last_error_code = 0;
static int logged_in = 0;
static int factor_pending = 0;
static int mam_enabled = 0;
static long last_access = 0;

static void trim(char *s) {
    char *e = s + strlen(s);
    while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t')) *--e = 0;
}

static void copy_setting(char *dst, size_t n, const char *v) {
    strncpy(dst, v, n - 1);
    dst[n - 1] = 0;
}

static void load_settings(void) {
    if (cfg_loaded) return;
    cfg_loaded = 1;
    const char *paths[3] = { getenv("SAUTH_FORWARD_PROPERTIES"), "target/classes/sauth-forward.properties",
                             "src/main/resources/sauth-forward.properties" };
    FILE *f = NULL;
    for (int i = 0; i < 3 && !f; i++) {
        if (paths[i]) f = fopen(paths[i], "r");
    }
    if (!f) return;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        trim(line);
        if (line[0] == '#' || !strchr(line, '=')) continue;
        char *v = strchr(line, '=');
        *v++ = 0;
        trim(line);
        if (!strcmp(line, "gateway-address")) copy_setting(cfg_addr, sizeof cfg_addr, v);
        else if (!strcmp(line, "gateway-port")) cfg_port = atoi(v);
        else if (!strcmp(line, "user")) copy_setting(cfg_user, sizeof cfg_user, v);
        else if (!strcmp(line, "password")) copy_setting(cfg_password, sizeof cfg_password, v);
        else if (!strcmp(line, "second-factor")) cfg_second_factor = atoi(v);
        else if (!strcmp(line, "second-factor-code")) copy_setting(cfg_second_code, sizeof cfg_second_code, v);
        else if (!strcmp(line, "factor-user")) copy_setting(cfg_factor_user, sizeof cfg_factor_user, v);
        else if (!strcmp(line, "factor-user-type")) cfg_factor_user_type = atoi(v);
        else if (!strncmp(line, "factor-user-", 12) && line[12] >= '0' && line[12] <= '9' && atoi(line + 12) < FINISHED)
            copy_setting(cfg_factor_users[atoi(line + 12)], sizeof cfg_factor_users[0], v);
        else if (!strcmp(line, "expired-user")) copy_setting(cfg_expired_user, sizeof cfg_expired_user, v);
        else if (!strcmp(line, "expired-note")) copy_setting(cfg_expired_note, sizeof cfg_expired_note, v);
        else if (!strcmp(line, "sms-phone")) copy_setting(cfg_sms_phone, sizeof cfg_sms_phone, v);
        else if (!strcmp(line, "challenge-message")) copy_setting(cfg_challenge, sizeof cfg_challenge, v);
        else if (!strcmp(line, "validity-seconds")) cfg_validity = atol(v);
    }
    fclose(f);
}

/* dotted IPv4 address to its number, first part highest (as VpnCommonUtils.parseVersionCode) */
static long long address_number(const char *host) {
    unsigned a, b, c, d;
    char rest;
    if (sscanf(host, "%u.%u.%u.%u%c", &a, &b, &c, &d, &rest) != 4 || a > 255 || b > 255 || c > 255 || d > 255)
        return 0;
    return ((long long) a << 24) | (b << 16) | (c << 8) | d;
}

static void clear_params(void) {
    for (int i = 0; i < param_count; i++) {
        free(param_keys[i]);
        free(param_values[i]);
    }
    param_count = 0;
}

static int has_value(const char *v) {
    for (int i = 0; i < param_count; i++)
        if (!strcmp(param_values[i], v)) return 1;
    return 0;
}

/* the random code goes with every password login; it stays empty while none is asked for
 * (nVpnNeedRndCode), so it is no missing credential */
static int has_empty_value(void) {
    for (int i = 0; i < param_count; i++)
        if (param_values[i][0] == 0 && strcmp(param_keys[i], "NamePasswordAuth.svpn_rand_code")) return 1;
    return 0;
}

static jstring new_string(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

static void set_error(int code, const char *text) {
    last_error_code = code;
    copy_setting(last_error, sizeof last_error, text);
}

static void callback(JNIEnv *env, int result, int auth_type, const char *note) {
    jclass cls = (*env)->FindClass(env, "com/garsadex/ssl/safeapp/GarsadexAuthForward");
    if (!cls) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "vpnCallback", "(IILjava/lang/String;)V");
    if (!m) return;
    jstring s = new_string(env, note);
    (*env)->CallStaticVoidMethod(env, cls, m, result, auth_type, s);
    (*env)->DeleteLocalRef(env, s);
}

#define FWD(name) Java_com_garsadex_ssl_safeapp_GarsadexAuthForward_##name

JNIEXPORT void JNICALL FWD(nEnvInit)(JNIEnv *env, jclass cls, jstring sdkVersion) {
    load_settings();
}

JNIEXPORT jint JNICALL FWD(nVpnInit)(JNIEnv *env, jobject self, jlong addr, jint port, jboolean safe) {
    load_settings();
    if (addr == 0 || addr != address_number(cfg_addr) || port != cfg_port) {
        set_error(-1, "cannot connect to the VPN gateway");
        return -1;
    }
    set_error(0, "");
    callback(env, 1, 0, "");
    return 0;
}

JNIEXPORT jint JNICALL FWD(garsadexHook)(JNIEnv *env, jobject self, jint version) {
    return 0;
}

JNIEXPORT jint JNICALL FWD(nSetLoginParam)(JNIEnv *env, jobject self, jstring key, jstring value, jboolean safe) {
    if (param_count >= MAX_PARAMS) return -1;
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    param_keys[param_count] = strdup(k ? k : "");
    param_values[param_count] = strdup(v ? v : "");
    param_count++;
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    if (v) (*env)->ReleaseStringUTFChars(env, value, v);
    return 0;
}

JNIEXPORT jint JNICALL FWD(nVpnLogin)(JNIEnv *env, jobject self, jint type, jboolean safe) {
    load_settings();
    int ok;
    int next = FINISHED;
    if (factor_pending) {
        ok = !has_empty_value() && has_value(cfg_second_code);
        if (!ok) set_error(1, "the verification code is wrong");
    } else if (type == 19 && logged_in) {
        ok = 1; /* relogin on the session still held */
    } else if (has_empty_value()) {
        ok = 0;
        set_error(1, "user name or password is empty");
    } else {
        int factor_user = cfg_factor_user[0] && cfg_factor_user_type && has_value(cfg_factor_user);
        int factor_type = cfg_factor_user_type;
        for (int t = 0; t < FINISHED && !factor_user; t++) {
            factor_user = cfg_factor_users[t][0] && has_value(cfg_factor_users[t]);
            factor_type = t;
        }
        int expired_user = cfg_expired_user[0] && has_value(cfg_expired_user);
        ok = (factor_user || expired_user || (cfg_user[0] && has_value(cfg_user))) && has_value(cfg_password);
        if (!ok) set_error(1, "user name or password is wrong");
        else if (expired_user) {
            ok = 0;
            set_error(1, cfg_expired_note);
        }
        else if (factor_user) next = factor_type;
        else if (cfg_second_factor) next = cfg_second_factor;
    }
    clear_params();
    if (!ok) {
        factor_pending = 0;
        callback(env, 3, last_error_code, last_error);
        return 0;
    }
    set_error(0, "");
    factor_pending = next != FINISHED;
    if (!factor_pending) {
        logged_in = 1;
        last_access = (long) time(NULL);
    }
    callback(env, 2, next, "");
    return 0;
}

JNIEXPORT jint JNICALL FWD(nVpnCancelLogin)(JNIEnv *env, jobject self, jboolean safe) {
    clear_params();
    factor_pending = 0;
    return 0;
}

JNIEXPORT jint JNICALL FWD(nVpnLogout)(JNIEnv *env, jobject self, jboolean safe) {
    logged_in = 0;
    factor_pending = 0;
    clear_params();
    callback(env, 4, 0, "");
    return 0;
}

JNIEXPORT jint JNICALL FWD(nVpnQuit)(JNIEnv *env, jobject self, jboolean safe) {
    logged_in = 0;
    factor_pending = 0;
    clear_params();
    return 0;
}

JNIEXPORT jint JNICALL FWD(nVpnQueryStatus)(JNIEnv *env, jobject self, jboolean safe) {
    return logged_in ? 0 : -1;
}

JNIEXPORT jint JNICALL FWD(nVpnGetRndCode)(JNIEnv *env, jobject self, jboolean safe) {
    return 0;
}

JNIEXPORT jstring JNICALL FWD(nVpnGeterr)(JNIEnv *env, jobject self, jboolean safe) {
    return new_string(env, last_error);
}

JNIEXPORT jstring JNICALL FWD(nVpnGetVersion)(JNIEnv *env, jobject self, jboolean safe) {
    return new_string(env, "stand-in");
}

JNIEXPORT void JNICALL FWD(nSetEnableMam)(JNIEnv *env, jclass cls, jboolean isMam) {
    mam_enabled = isMam ? 1 : 0;
}

JNIEXPORT jint JNICALL FWD(nGetEnableMam)(JNIEnv *env, jobject self) {
    return mam_enabled;
}

JNIEXPORT jint JNICALL FWD(nRegetSmsCode)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jstring JNICALL FWD(nGetSmsCountdown)(JNIEnv *env, jobject self) {
    return new_string(env, "60");
}

JNIEXPORT jstring JNICALL FWD(nGetSmsPhoneNum)(JNIEnv *env, jobject self) {
    load_settings();
    return new_string(env, cfg_sms_phone);
}

JNIEXPORT jstring JNICALL FWD(nGetSmsIsStillValid)(JNIEnv *env, jobject self) {
    return new_string(env, factor_pending ? "1" : "0");
}

JNIEXPORT jstring JNICALL FWD(nGetPastAuthEmm)(JNIEnv *env, jobject self) {
    return new_string(env, "");
}

JNIEXPORT jstring JNICALL FWD(nGetChallengeMsg)(JNIEnv *env, jobject self) {
    load_settings();
    return new_string(env, cfg_challenge);
}

JNIEXPORT jlong JNICALL FWD(nGetResLastAccessTime)(JNIEnv *env, jobject self) {
    return last_access;
}

JNIEXPORT jlong JNICALL FWD(nGetResValidityPeriod)(JNIEnv *env, jobject self) {
    load_settings();
    return cfg_validity;
}

JNIEXPORT void JNICALL FWD(nVpnSetUserType)(JNIEnv *env, jclass cls, jint type) {
}

JNIEXPORT jboolean JNICALL FWD(nCanConnectTo)(JNIEnv *env, jclass cls, jstring host, jshort port) {
    const char *h = host ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    if (!h) return JNI_FALSE;
    char service[16];
    snprintf(service, sizeof service, "%d", (int) (unsigned short) port);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    jboolean ok = JNI_FALSE;
    if (getaddrinfo(h, service, &hints, &res) == 0) {
        for (struct addrinfo *ai = res; ai && !ok; ai = ai->ai_next) {
            int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd < 0) continue;
            struct timeval tv = {3, 0};
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
            if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) ok = JNI_TRUE;
            close(fd);
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    return ok;
}

JNIEXPORT jboolean JNICALL FWD(nSymlink)(JNIEnv *env, jclass cls, jstring oldFile, jstring newFile) {
    const char *o = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newFile, NULL);
    int r = symlink(o, n);
    (*env)->ReleaseStringUTFChars(env, oldFile, o);
    (*env)->ReleaseStringUTFChars(env, newFile, n);
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FWD(nUpdateVpnInfo)(JNIEnv *env, jclass cls, jlong proxy, jint port, jstring twfId) {
}

JNIEXPORT void JNICALL FWD(nClearAuthInfo)(JNIEnv *env, jobject self) {
    clear_params();
    logged_in = 0;
    factor_pending = 0;
}

JNIEXPORT jstring JNICALL FWD(getCertSubject)(JNIEnv *env, jobject self, jstring password, jstring cloudSign) {
    return NULL; /* no certificates here */
}

JNIEXPORT jint JNICALL FWD(setLanguage)(JNIEnv *env, jclass cls, jstring lang) {
    return 0;
}

JNIEXPORT jstring JNICALL FWD(nVpnGetResultCode)(JNIEnv *env, jobject self, jboolean b) {
    char s[16];
    snprintf(s, sizeof s, "%d", last_error_code);
    return new_string(env, s);
}

JNIEXPORT void JNICALL FWD(nSetNetworkForwardEnabled)(JNIEnv *env, jclass cls, jboolean enabled) {
}

JNIEXPORT jstring JNICALL FWD(nVpnNeedRndCode)(JNIEnv *env, jclass cls, jboolean dump) {
    return new_string(env, "0");
}

JNIEXPORT void JNICALL FWD(nNotifySessionChanged)(JNIEnv *env, jclass cls) {
}

/* com.garsadex.auth.AuthNativesManager */

JNIEXPORT void JNICALL Java_com_garsadex_auth_AuthNativesManager_nRequetAuthorCheck(JNIEnv *env, jobject self) {
}

/* no encryption here: the id is handed back as given */
JNIEXPORT jstring JNICALL Java_com_garsadex_auth_AuthNativesManager_nEncryptoMobileId(JNIEnv *env, jobject self, jstring id) {
    return id;
}

/* an auth type fits when it is at least the rank asked for */
JNIEXPORT jboolean JNICALL Java_com_garsadex_auth_AuthNativesManager_nIsFitAuth(JNIEnv *env, jclass cls, jint authType, jint authRank) {
    return authType >= authRank ? JNI_TRUE : JNI_FALSE;
}

/* com.garsadex.ssl.safeapp.CryptoFilesManager: no encrypted files on this machine */
JNIEXPORT jboolean JNICALL Java_com_garsadex_ssl_safeapp_CryptoFilesManager_nativeIsRemoteFileEncrypted(JNIEnv *env, jclass cls, jobject fd, jboolean encrypted) {
    return JNI_FALSE;
}

/* com.garsadex.sec.policyupdate.EMMPolicyUpdateManager: no policy service here */
#define EMM(name) Java_com_garsadex_sec_policyupdate_EMMPolicyUpdateManager_##name

JNIEXPORT jint JNICALL EMM(nativeStart)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL EMM(nativeStop)(JNIEnv *env, jobject self) { }
JNIEXPORT jlong JNICALL EMM(nativeStartPolicyUpdateListen)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL EMM(nativeStopPolicyUpdateListen)(JNIEnv *env, jobject self, jlong ptr) { }
JNIEXPORT jboolean JNICALL EMM(nativeObserver)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL EMM(nativeUnobserver)(JNIEnv *env, jobject self) { return JNI_FALSE; }

/* com.garsadex.ssl.vpn.common.Crypto (loads this library): a plain reversible stand-in for the
 * client's data encoding - the text's bytes XORed with the key's bytes, as upper-case hex; nDecode
 * takes that hex back to the text. */
static jstring crypto_xor(JNIEnv *env, const unsigned char *in, size_t n, const char *key, int to_hex) {
    size_t kn = key ? strlen(key) : 0;
    unsigned char *buf = malloc(n * 2 + 1);
    if (!buf) return NULL;
    for (size_t i = 0; i < n; i++) {
        unsigned char c = in[i] ^ (kn ? (unsigned char) key[i % kn] : 0);
        if (to_hex) {
            static const char hex[] = "0123456789ABCDEF";
            buf[i * 2] = hex[c >> 4];
            buf[i * 2 + 1] = hex[c & 15];
        } else {
            buf[i] = c;
        }
    }
    buf[to_hex ? n * 2 : n] = 0;
    jstring s = (*env)->NewStringUTF(env, (const char *) buf);
    free(buf);
    return s;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_common_Crypto_nEncode(JNIEnv *env, jclass cls, jstring input, jstring key) {
    if (!input) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    jsize n = (*env)->GetStringUTFLength(env, input);
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    jstring r = crypto_xor(env, (const unsigned char *) in, (size_t) n, k, 1);
    (*env)->ReleaseStringUTFChars(env, input, in);
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_garsadex_ssl_vpn_common_Crypto_nDecode(JNIEnv *env, jclass cls, jstring input, jstring key) {
    if (!input) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    size_t n = strlen(in) / 2;
    unsigned char *raw = malloc(n + 1);
    jstring r = NULL;
    if (raw) {
        int ok = 1;
        for (size_t i = 0; i < n && ok; i++) {
            int hi = hex_digit(in[i * 2]), lo = hex_digit(in[i * 2 + 1]);
            if (hi < 0 || lo < 0) ok = 0;
            else raw[i] = (unsigned char) (hi << 4 | lo);
        }
        if (ok) {
            const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
            r = crypto_xor(env, raw, n, k, 0);
            if (k) (*env)->ReleaseStringUTFChars(env, key, k);
        }
        free(raw);
    }
    (*env)->ReleaseStringUTFChars(env, input, in);
    return r;
}

/* com.garsadex.vpn.client.service.sfcore.SFCoreManager (the VPN core, started by HookedApplication):
 * nothing to start here, 0 = success */
JNIEXPORT jint JNICALL Java_com_garsadex_vpn_client_service_sfcore_SFCoreManager_nativeInitSfCore(JNIEnv *env, jclass cls, jint sdkVersion, jint clientType, jstring saveLogDir) {
    return 0;
}

/* com.garsadex.ssl.vpn.common.DeviceIDManger: the ids the client sends with a login; kept nowhere here */
JNIEXPORT jboolean JNICALL Java_com_garsadex_ssl_vpn_common_DeviceIDManger_storeDeviceId(JNIEnv *env, jclass cls, jstring deviceId, jstring deviceName) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_ssl_vpn_common_DeviceIDManger_storeHardwareId(JNIEnv *env, jclass cls, jstring imei, jstring mac, jstring androidId, jstring hardId, jint currentType, jstring modelId) {
    return JNI_TRUE;
}

/* com.garsadex.ssl.vpn.common.LineSelectionModel: the line selected (address as a number, port) */
JNIEXPORT jint JNICALL Java_com_garsadex_ssl_vpn_common_LineSelectionModel_updateVpnInfo(JNIEnv *env, jobject self, jlong address, jint port) {
    return 0;
}

/* com.garsadex.vpn.client.service.line.LineSelectionTask: the lines the address names, probed */
#define LINE(name) Java_com_garsadex_vpn_client_service_line_LineSelectionTask_##name
#define MAX_LINES 16

struct selector {
    int count;
    volatile int canceled;
    char *urls[MAX_LINES];
};

JNIEXPORT jlong JNICALL LINE(createSelectorNative)(JNIEnv *env, jobject self, jstring inputUrl) {
    if (!inputUrl) return 0;
    const char *u = (*env)->GetStringUTFChars(env, inputUrl, NULL);
    char *all = strdup(u);
    (*env)->ReleaseStringUTFChars(env, inputUrl, u);
    struct selector *sel = calloc(1, sizeof *sel);
    char *save = NULL;
    for (char *t = strtok_r(all, ";", &save); t && sel->count < MAX_LINES; t = strtok_r(NULL, ";", &save)) {
        while (*t == ' ') t++;
        trim(t);
        if (!*t) continue;
        char *url = malloc(strlen(t) + 9);
        sprintf(url, "%s%s", strstr(t, "://") ? "" : "https://", t);
        sel->urls[sel->count++] = url;
    }
    free(all);
    if (!sel->count) {
        free(sel);
        return 0;
    }
    return (jlong) (intptr_t) sel;
}

/* a non-blocking connect begun to the line's host:port (port from the url, else 80 for http, 443),
 * -1 when it cannot be begun */
static int begin_connect(const char *url) {
    const char *h = strstr(url, "://") + 3;
    char host[256];
    size_t n = strcspn(h, ":/?");
    if (n >= sizeof host) return -1;
    memcpy(host, h, n);
    host[n] = 0;
    char service[16];
    snprintf(service, sizeof service, "%d", h[n] == ':' ? atoi(h + n + 1) : strncmp(url, "http://", 7) ? 443 : 80);
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, res->ai_addr, res->ai_addrlen) != 0 && errno != EINPROGRESS) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* the index of the first line to answer, -1 when none does within 3 seconds */
static int probe_lines(struct selector *sel) {
    struct pollfd fds[MAX_LINES];
    for (int i = 0; i < sel->count; i++) {
        fds[i].fd = begin_connect(sel->urls[i]);
        fds[i].events = POLLOUT;
    }
    int chosen = -1, open_count = 0;
    for (int i = 0; i < sel->count; i++) open_count += fds[i].fd >= 0;
    for (int waited = 0; chosen < 0 && open_count > 0 && waited < 3000 && !sel->canceled; waited += 100) {
        if (poll(fds, sel->count, 100) <= 0) continue;
        for (int i = 0; i < sel->count && chosen < 0; i++) {
            if (fds[i].fd < 0 || !fds[i].revents) continue;
            int err = 0;
            socklen_t len = sizeof err;
            getsockopt(fds[i].fd, SOL_SOCKET, SO_ERROR, &err, &len);
            if (err == 0 && (fds[i].revents & POLLOUT)) chosen = i;
            else {
                close(fds[i].fd);
                fds[i].fd = -1; /* refused: no answer from this line */
                open_count--;
            }
        }
    }
    for (int i = 0; i < sel->count; i++)
        if (fds[i].fd >= 0) close(fds[i].fd);
    return chosen;
}

JNIEXPORT jboolean JNICALL LINE(performLineSelectionNative)(JNIEnv *env, jobject self, jlong selector) {
    struct selector *sel = (struct selector *) (intptr_t) selector;
    int chosen = sel->count == 1 ? 0 : probe_lines(sel);
    if (chosen < 0) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "dispatchSelectLineSuccess",
                                      "(Ljava/lang/String;Ljava/lang/String;I[Ljava/lang/String;)V");
    if (!m) return JNI_FALSE;
    jobjectArray candidates = (*env)->NewObjectArray(env, sel->count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < sel->count; i++) {
        jstring s = new_string(env, sel->urls[i]);
        (*env)->SetObjectArrayElement(env, candidates, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    jstring url = new_string(env, sel->urls[chosen]);
    (*env)->CallVoidMethod(env, self, m, url, url, sel->count == 1 ? 1 : 2, candidates);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL LINE(destroySelectorNative)(JNIEnv *env, jobject self, jlong selector) {
    struct selector *sel = (struct selector *) (intptr_t) selector;
    for (int i = 0; i < sel->count; i++) free(sel->urls[i]);
    free(sel);
}

JNIEXPORT void JNICALL LINE(cancelSelectorNative)(JNIEnv *env, jobject self, jlong selector) {
    ((struct selector *) (intptr_t) selector)->canceled = 1;
}
