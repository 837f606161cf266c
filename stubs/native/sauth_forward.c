/*
 * Stand-in for the native library "sauth_forward" (libsauth_forward.so), the VPN gateway client the
 * SDK logs in through. No gateway exists here: this plain stand-in keeps the login parameters it is
 * given and answers a login itself. Its settings are read from sauth-forward.properties (path in the
 * environment variable SAUTH_FORWARD_PROPERTIES, else target/classes/ or src/main/resources/):
 *   gateway-address/gateway-port  vpnInit succeeds for this address only (a setting, this machine)
 *   user/password                 a login carrying both (and no empty field) succeeds
 *   second-factor                 0, or the auth type asked for after the password
 *   second-factor-code            the answer that second login must carry
 *   author-check                  the answer to an authorization check: pass, refused, network-error
 *   factor-user/factor-user-type  a second account (same password) always asked for that factor
 *   factor-user-N                 more such accounts, one a factor: asked for auth type N (0-19)
 *   (a certificate login, first factor or auth type 0, carries a PKCS#12 file and its password: it
 *   passes when the file opens with the password and its subject's common name is one of the accounts
 *   above, which then log in as by name and password)
 *   expired-user/expired-note     an account (same password) whose login fails with that note, the
 *                                 server's redirect asking for a password change
 *   gateway-certificate           PEM file (certificate, then its key) of the gateway's HTTPS service
 *   password-min-length           that service refuses a new password shorter than this
 *   password-rule-mask            the password rules (bits of LocaleResources.passwordPolicyErrors) the
 *                                 service's policy page gives, with password-min-length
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
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <openssl/err.h>
#include <openssl/pkcs12.h>
#include <openssl/ssl.h>
#include <pthread.h>
#include <errno.h>
#include <stdarg.h>
#include <strings.h>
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
static char cfg_cert[256] = "";
static int cfg_min_length = 0;
static int cfg_rule_mask = 0;
static int cfg_loaded = 0;

static char *param_keys[MAX_PARAMS];
static char *param_values[MAX_PARAMS];
static int param_count = 0;

static char last_error[256] = "";
static int last_error_code = 0;
static int logged_in = 0;
static int factor_pending = 0;
static int pending_type = 0;            /* the auth type of the factor pending */
static int mam_enabled = 0;
static long last_access = 0;
static char change_user[128] = "";      /* the account last told to change its password */
static char changed_user[128] = "";     /* the account whose password was changed, and its new one */
static char changed_password[128] = "";

static void trim(char *s) {
    char *e = s + strlen(s);
    while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t')) *--e = 0;
}

static void copy_setting(char *dst, size_t n, const char *v) {
    strncpy(dst, v, n - 1);
    dst[n - 1] = 0;
}

/* the settings file: the given one if any, else the one the environment names, else the build's copy or
 * the source; NULL if none opens */
static FILE *open_settings(const char *own) {
    const char *paths[4] = { own, getenv("SAUTH_FORWARD_PROPERTIES"), "target/classes/sauth-forward.properties",
                             "src/main/resources/sauth-forward.properties" };
    FILE *f = NULL;
    for (int i = 0; i < 4 && !f; i++) {
        if (paths[i]) f = fopen(paths[i], "r");
    }
    return f;
}

static void load_settings(void) {
    if (cfg_loaded) return;
    cfg_loaded = 1;
    FILE *f = open_settings(NULL);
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
        else if (!strcmp(line, "gateway-certificate")) copy_setting(cfg_cert, sizeof cfg_cert, v);
        else if (!strcmp(line, "password-min-length")) cfg_min_length = atoi(v);
        else if (!strcmp(line, "password-rule-mask")) cfg_rule_mask = atoi(v);
    }
    fclose(f);
}

/* dotted IPv4 address to its number, first part highest (as VpnCommonUtils.ipv4ToLong) */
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

/* whether this login names the account: by its certificate's common name when it has one, else by a value */
static int names(const char *account, const char *cert_name) {
    return account[0] && (cert_name ? !strcmp(cert_name, account) : has_value(account));
}

static int known_account(const char *name) {
    int known = names(cfg_user, name) || names(cfg_factor_user, name) || names(cfg_expired_user, name);
    for (int t = 0; t < FINISHED; t++) known |= names(cfg_factor_users[t], name);
    return known;
}

/* the account of the certificate a login carries: the parameters' names are hidden, so the certificate is
 * the value naming a PKCS#12 file that opens with another value (its password); its subject's common name
 * must be one of the accounts. 0 with the error set if no such certificate is there */
static int cert_account(char *name, size_t n) {
    int opened = 0;
    name[0] = 0;
    for (int i = 0; i < param_count && !opened; i++) {
        FILE *f = param_values[i][0] ? fopen(param_values[i], "rb") : NULL;
        PKCS12 *p12 = f ? d2i_PKCS12_fp(f, NULL) : NULL;
        for (int j = 0; p12 && j < param_count && !opened; j++) {
            X509 *cert = NULL;
            EVP_PKEY *key = NULL;
            opened = j != i && PKCS12_parse(p12, param_values[j], &key, &cert, NULL) && cert;
            if (opened) X509_NAME_get_text_by_NID(X509_get_subject_name(cert), NID_commonName, name, (int) n);
            X509_free(cert);
            EVP_PKEY_free(key);
        }
        PKCS12_free(p12);
        if (f) fclose(f);
    }
    ERR_clear_error();
    int known = opened && known_account(name);
    if (!opened) set_error(1, "the certificate does not open with its password");
    else if (!known) set_error(1, "the certificate names no account of this gateway");
    return known;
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

static void start_gateway_service(void);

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
    start_gateway_service();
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
    char cert_name[128];
    if (factor_pending && pending_type == 0) {
        ok = cert_account(cert_name, sizeof cert_name);
    } else if (factor_pending) {
        ok = !has_empty_value() && has_value(cfg_second_code);
        if (!ok) set_error(1, "the verification code is wrong");
    } else if (type == 19 && logged_in) {
        ok = 1; /* relogin on the session still held */
    } else if (type == 0 && !cert_account(cert_name, sizeof cert_name)) {
        ok = 0;
    } else if (type != 0 && has_empty_value()) {
        ok = 0;
        set_error(1, "user name or password is empty");
    } else {
        const char *by_cert = type == 0 ? cert_name : NULL;
        int factor_user = cfg_factor_user_type && names(cfg_factor_user, by_cert);
        int factor_type = cfg_factor_user_type;
        for (int t = 0; t < FINISHED && !factor_user; t++) {
            factor_user = names(cfg_factor_users[t], by_cert);
            factor_type = t;
        }
        int changed = names(changed_user, by_cert);
        int expired_user = !changed && names(cfg_expired_user, by_cert);
        ok = (changed || factor_user || expired_user || names(cfg_user, by_cert))
             && (by_cert || has_value(changed ? changed_password : cfg_password));
        if (!ok) set_error(1, "user name or password is wrong");
        else if (expired_user) {
            ok = 0;
            set_error(1, cfg_expired_note);
            copy_setting(change_user, sizeof change_user, cfg_expired_user);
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
    pending_type = next;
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

/* the answer to an authorization check: the author-check setting, read afresh at each check (an
 * account's authorization can end while it is logged in) from the file that the JVM's system property
 * SAUTH_FORWARD_PROPERTIES names, else as load_settings finds it: pass 1, refused 0, network-error -4 */
static int author_check_answer(JNIEnv *env) {
    char own[512] = "", line[512], answer[32] = "pass";
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = new_string(env, "SAUTH_FORWARD_PROPERTIES");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, name);
    if (value) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        copy_setting(own, sizeof own, v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    FILE *f = open_settings(own[0] ? own : NULL);
    while (f && fgets(line, sizeof line, f)) {
        trim(line);
        if (!strncmp(line, "author-check=", 13)) copy_setting(answer, sizeof answer, line + 13);
    }
    if (f) fclose(f);
    return !strcmp(answer, "refused") ? 0 : !strcmp(answer, "network-error") ? -4 : 1;
}

/* the check uses up the account parameters set for it, as a login does; its answer goes to
 * AuthorManager's handler as message 0, the check result AuthorMessageHandler reads */
JNIEXPORT void JNICALL Java_com_garsadex_auth_AuthNativesManager_nRequetAuthorCheck(JNIEnv *env, jobject self) {
    int answer = author_check_answer(env);
    clear_params();
    jclass holder = (*env)->FindClass(env, "com/garsadex/auth/AuthorManagerHolder");
    jobject manager = (*env)->GetStaticObjectField(env, holder,
            (*env)->GetStaticFieldID(env, holder, "instance", "Lcom/garsadex/auth/AuthorManager;"));
    jobject handler = (*env)->GetObjectField(env, manager, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, manager), "handler", "Lcom/garsadex/auth/AuthorMessageHandler;"));
    jobject msg = (*env)->CallObjectMethod(env, handler, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, handler), "obtainMessage", "(III)Landroid/os/Message;"), 0, answer, 0);
    (*env)->CallVoidMethod(env, msg, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, msg), "sendToTarget", "()V"));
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

/*
 * The HTTPS core's natives (vpn.client.service.https: HttpRequest, MultiHttpRequest, HttpResponse,
 * HttpInputStream), doing the real HTTP(S) work with Debian's libcurl. A request runs once, when its
 * response, code, headers, cookies or stream is first asked for; the stream reads the kept body.
 * Timeouts are seconds: connect, and read as no byte for that long. A CertificateVerifier takes over
 * the server check from curl: it is handed the server's PEM certificate and its signature as curl
 * reports it, after the TLS handshake and before the request is sent. Set GM versions are kept
 * unused (curl has no GM TLS). The Java side's dispatch and ensureNotOnMainThread methods are called
 * through the weak reference a request is handed with its callbacks.
 */
#include <curl/curl.h>

typedef struct { char *data; size_t len; } hbuf;
typedef struct { long code; int error; hbuf headers, body; size_t pos; char *cookies; } hresponse;
typedef struct {
    char *url, *method, *cookies, *cipher, *cert, *cert_password;
    struct curl_slist *headers;
    hbuf post;
    int has_post, keep_alive, follow, connect_timeout, read_timeout, files;
    char **file_ids, **file_values;
    long gm_version;
    jweak self;
    int target, source, progress, verifier, done, sized;
    curl_off_t last_now, last_total;
    JNIEnv *env;
    CURL *curl;
    hresponse res;
} hrequest;
typedef struct { int count; hrequest *requests; jweak self; int callback; } hmulti;

static void hbuf_add(hbuf *b, const void *p, size_t n) {
    b->data = realloc(b->data, b->len + n + 1);
    memcpy(b->data + b->len, p, n);
    b->len += n;
    b->data[b->len] = 0;
}

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static jstring utf8_string(JNIEnv *env, const char *p, size_t n) {
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) p);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* calls a method of the Java object behind a weak reference; 0 when it is gone or throws */
static jlong call_self(JNIEnv *env, jweak self, const char *name, const char *sig, char kind, ...) {
    jobject obj = self ? (*env)->NewLocalRef(env, self) : NULL;
    if (!obj) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    va_list args;
    va_start(args, kind);
    jlong r = kind == 'I' ? (*env)->CallIntMethodV(env, obj, m, args)
            : kind == 'Z' ? (*env)->CallBooleanMethodV(env, obj, m, args)
            : ((*env)->CallVoidMethodV(env, obj, m, args), 0);
    va_end(args);
    (*env)->DeleteLocalRef(env, obj);
    return (*env)->ExceptionCheck(env) ? 0 : r;
}

static hrequest *new_request(JNIEnv *env, jstring url, const char *method) {
    hrequest *r = calloc(1, sizeof *r);
    r->url = jdup(env, url);
    r->method = strdup(method);
    r->connect_timeout = 10;
    r->read_timeout = 15;
    return r;
}

static void free_request(hrequest *r) {
    free(r->url); free(r->method); free(r->cookies); free(r->cipher); free(r->cert); free(r->cert_password);
    curl_slist_free_all(r->headers);
    free(r->post.data);
    for (int i = 0; i < r->files; i++) { free(r->file_ids[i]); free(r->file_values[i]); }
    free(r->file_ids); free(r->file_values);
    free(r->res.headers.data); free(r->res.body.data); free(r->res.cookies);
}

static size_t on_header(char *p, size_t size, size_t n, void *u) {
    hrequest *r = u;
    if (!strncmp(p, "HTTP/", 5)) r->res.headers.len = 0;   /* a redirect's next response starts over */
    hbuf_add(&r->res.headers, p, size * n);
    return size * n;
}

static size_t on_body(char *p, size_t size, size_t n, void *u) {
    hrequest *r = u;
    if (!r->target) { hbuf_add(&r->res.body, p, size * n); return size * n; }
    JNIEnv *env = r->env;
    if (!r->sized++) {   /* the size goes ahead of the first bytes: -1 when the server gives none */
        curl_off_t length = -1;
        curl_easy_getinfo(r->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &length);
        call_self(env, r->self, "dispatchDataTargetSetSize", "(I)V", 'V', (jint) length);
    }
    jobject dbb = (*env)->NewDirectByteBuffer(env, p, size * n);
    jint written = call_self(env, r->self, "dispatchDataTargetOnWrite", "(Ljava/nio/ByteBuffer;)I", 'I', dbb);
    (*env)->DeleteLocalRef(env, dbb);
    return written < 0 ? 0 : (size_t) written;
}

static size_t on_read(char *p, size_t size, size_t n, void *u) {
    hrequest *r = u;
    JNIEnv *env = r->env;
    jobject dbb = (*env)->NewDirectByteBuffer(env, p, size * n);
    jint got = call_self(env, r->self, "dispatchDataSourceOnRead", "(Ljava/nio/ByteBuffer;)I", 'I', dbb);
    (*env)->DeleteLocalRef(env, dbb);
    return got < 0 || (*env)->ExceptionCheck(env) ? CURL_READFUNC_ABORT : (size_t) got;
}

static int on_progress(void *u, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ultotal, curl_off_t ulnow) {
    hrequest *r = u;
    if (dlnow != r->last_now || dltotal != r->last_total) {
        r->last_now = dlnow;
        r->last_total = dltotal;
        call_self(r->env, r->self, "dispatchProgressUpdated", "(JJ)I", 'I', (jlong) dlnow, (jlong) dltotal);
    }
    return (*r->env)->ExceptionCheck(r->env);
}

static int on_connected(void *u, char *ip, char *local_ip, int remote_port, int local_port) {
    hrequest *r = u;
    JNIEnv *env = r->env;
    struct curl_certinfo *info = NULL;
    const char *pem = NULL, *signature = NULL;
    curl_easy_getinfo(r->curl, CURLINFO_CERTINFO, &info);
    for (struct curl_slist *s = info && info->num_of_certs ? info->certinfo[0] : NULL; s; s = s->next) {
        if (!strncmp(s->data, "Cert:", 5)) pem = s->data + 5;
        if (!strncmp(s->data, "Signature:", 10)) signature = s->data + 10;
    }
    jobject session;
    jclass cls = (*env)->FindClass(env, "com/garsadex/vpn/client/service/https/SSLSession");
    if (pem) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        session = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, pem),
                                    signature ? (*env)->NewStringUTF(env, signature) : NULL);
    } else {
        session = NULL;   /* no TLS: the Java side hands the verifier an empty session */
    }
    jboolean ok = call_self(env, r->self, "dispatchCertificateVerifier",
                            "(Lcom/garsadex/vpn/client/service/https/SSLSession;)Z", 'Z', session);
    return ok ? CURL_PREREQFUNC_OK : CURL_PREREQFUNC_ABORT;
}

/* runs the request once; the response keeps its code (0 without one), headers, body and cookies */
static void perform(JNIEnv *env, hrequest *r) {
    if (r->done) return;
    r->done = 1;
    call_self(env, r->self, "ensureNotOnMainThread", "()V", 'V');
    if ((*env)->ExceptionCheck(env)) { r->done = 0; return; }
    CURL *curl = curl_easy_init();
    struct curl_slist *headers = NULL;
    for (struct curl_slist *h = r->headers; h; h = h->next) headers = curl_slist_append(headers, h->data);
    headers = curl_slist_append(headers, r->keep_alive ? "Connection: keep-alive" : "Connection: close");
    curl_mime *mime = NULL;
    r->env = env;
    r->curl = curl;
    curl_easy_setopt(curl, CURLOPT_URL, r->url);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, (long) r->connect_timeout);
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L);
    curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, (long) r->read_timeout);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, (long) r->follow);
    curl_easy_setopt(curl, CURLOPT_COOKIEFILE, "");
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    if (r->cookies && *r->cookies) curl_easy_setopt(curl, CURLOPT_COOKIE, r->cookies);
    if (r->cipher && *r->cipher) curl_easy_setopt(curl, CURLOPT_SSL_CIPHER_LIST, r->cipher);
    if (r->cert) {
        struct curl_blob blob = { r->cert, strlen(r->cert), CURL_BLOB_COPY };
        curl_easy_setopt(curl, CURLOPT_SSLCERT_BLOB, &blob);
        curl_easy_setopt(curl, CURLOPT_SSLKEY_BLOB, &blob);
        curl_easy_setopt(curl, CURLOPT_KEYPASSWD, r->cert_password);
    }
    curl_easy_setopt(curl, CURLOPT_HEADERFUNCTION, on_header);
    curl_easy_setopt(curl, CURLOPT_HEADERDATA, r);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, r);
    if (!strcmp(r->method, "POST")) {
        if (r->source) {
            curl_easy_setopt(curl, CURLOPT_POST, 1L);
            curl_easy_setopt(curl, CURLOPT_READFUNCTION, on_read);
            curl_easy_setopt(curl, CURLOPT_READDATA, r);
            jint size = call_self(env, r->self, "dispatchDataSourceGetSize", "()I", 'I');
            if (size >= 0) curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long) size);
        } else if (r->files) {
            mime = curl_mime_init(curl);
            for (int i = 0; i < r->files; i++) {
                curl_mimepart *part = curl_mime_addpart(mime);
                curl_mime_name(part, r->file_ids[i]);
                curl_mime_filedata(part, r->file_values[i]);
            }
            curl_easy_setopt(curl, CURLOPT_MIMEPOST, mime);
        } else {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long) r->post.len);
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, r->post.data ? r->post.data : "");
        }
    } else if (strcmp(r->method, "GET")) {
        curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, r->method);
    }
    if (r->progress) {
        curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
        curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, on_progress);
        curl_easy_setopt(curl, CURLOPT_XFERINFODATA, r);
    }
    if (r->verifier) {
        curl_easy_setopt(curl, CURLOPT_SSL_VERIFYPEER, 0L);
        curl_easy_setopt(curl, CURLOPT_SSL_VERIFYHOST, 0L);
        curl_easy_setopt(curl, CURLOPT_CERTINFO, 1L);
        curl_easy_setopt(curl, CURLOPT_PREREQFUNCTION, on_connected);
        curl_easy_setopt(curl, CURLOPT_PREREQDATA, r);
    }
    if (r->target) {
        call_self(env, r->self, "dispatchDataTargetReset", "()V", 'V');
    }
    CURLcode rc = curl_easy_perform(curl);
    r->res.error = rc;
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &r->res.code);
    if (rc != CURLE_OK) r->res.code = 0;
    struct curl_slist *cookies = NULL;
    curl_easy_getinfo(curl, CURLINFO_COOKIELIST, &cookies);
    hbuf jar = { NULL, 0 };
    for (struct curl_slist *c = cookies; c; c = c->next) {   /* Netscape lines: name and value last */
        char *value = strrchr(c->data, '\t'), *name = value;
        if (!value) continue;
        while (name > c->data && name[-1] != '\t') name--;
        if (jar.len) hbuf_add(&jar, ";", 1);
        hbuf_add(&jar, name, strlen(name));
        jar.data[jar.len - strlen(value)] = '=';
    }
    r->res.cookies = jar.data ? jar.data : strdup("");
    curl_slist_free_all(cookies);
    curl_mime_free(mime);
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);
}

#define HTTPS(name) Java_com_garsadex_vpn_client_service_https_HttpRequest_##name
#define REQ ((hrequest *) (intptr_t) handle)

static jlong create_request(JNIEnv *env, jstring url, jobjectArray keys, jobjectArray values, const char *method) {
    hrequest *r = new_request(env, url, method);
    for (int i = 0; keys && i < (*env)->GetArrayLength(env, keys); i++) {
        char *k = jdup(env, (*env)->GetObjectArrayElement(env, keys, i));
        char *v = jdup(env, (*env)->GetObjectArrayElement(env, values, i));
        char line[strlen(k) + strlen(v) + 3];
        snprintf(line, sizeof line, "%s: %s", k, v);
        r->headers = curl_slist_append(r->headers, line);
        free(k); free(v);
    }
    return (jlong) (intptr_t) r;
}

JNIEXPORT jlong JNICALL HTTPS(getNative)(JNIEnv *env, jclass cls, jstring url, jobjectArray k, jobjectArray v) {
    return create_request(env, url, k, v, "GET");
}

JNIEXPORT jlong JNICALL HTTPS(postNative)(JNIEnv *env, jclass cls, jstring url, jobjectArray k, jobjectArray v) {
    return create_request(env, url, k, v, "POST");
}

JNIEXPORT void JNICALL HTTPS(setPostBodyNative)(JNIEnv *env, jclass cls, jlong handle, jstring body) {
    char *s = jdup(env, body);
    REQ->post.len = 0;
    hbuf_add(&REQ->post, s, strlen(s));
    free(s);
}

JNIEXPORT void JNICALL HTTPS(setPostDataNative)(JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    REQ->post.len = 0;
    hbuf_add(&REQ->post, p, n);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

JNIEXPORT void JNICALL HTTPS(setPostFileNative)(JNIEnv *env, jclass cls, jlong handle, jobjectArray ids, jobjectArray values) {
    int n = (*env)->GetArrayLength(env, ids);
    REQ->file_ids = realloc(REQ->file_ids, (REQ->files + n) * sizeof(char *));
    REQ->file_values = realloc(REQ->file_values, (REQ->files + n) * sizeof(char *));
    for (int i = 0; i < n; i++, REQ->files++) {
        REQ->file_ids[REQ->files] = jdup(env, (*env)->GetObjectArrayElement(env, ids, i));
        REQ->file_values[REQ->files] = jdup(env, (*env)->GetObjectArrayElement(env, values, i));
    }
}

JNIEXPORT void JNICALL HTTPS(setRequestHeaderNative)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value) {
    char *k = jdup(env, name), *v = jdup(env, value);
    char line[strlen(k) + strlen(v) + 3];
    snprintf(line, sizeof line, "%s: %s", k, v);
    REQ->headers = curl_slist_append(REQ->headers, line);
    free(k); free(v);
}

JNIEXPORT void JNICALL HTTPS(setCookiesNative)(JNIEnv *env, jclass cls, jlong handle, jstring cookies) {
    free(REQ->cookies);
    REQ->cookies = jdup(env, cookies);
}

JNIEXPORT void JNICALL HTTPS(setKeepAliveNative)(JNIEnv *env, jclass cls, jlong handle, jboolean on) { REQ->keep_alive = on; }
JNIEXPORT void JNICALL HTTPS(setFollowRedirectsNative)(JNIEnv *env, jclass cls, jlong handle, jboolean on) { REQ->follow = on; }
JNIEXPORT void JNICALL HTTPS(setConnectTimeoutNative)(JNIEnv *env, jclass cls, jlong handle, jint s) { REQ->connect_timeout = s; }
JNIEXPORT void JNICALL HTTPS(setReadTimeoutNative)(JNIEnv *env, jclass cls, jlong handle, jint s) { REQ->read_timeout = s; }
JNIEXPORT void JNICALL HTTPS(setGMVersionNative)(JNIEnv *env, jclass cls, jlong handle, jlong v) { REQ->gm_version = v; }

JNIEXPORT void JNICALL HTTPS(setCipherNative)(JNIEnv *env, jclass cls, jlong handle, jstring cipher) {
    free(REQ->cipher);
    REQ->cipher = jdup(env, cipher);
}

JNIEXPORT void JNICALL HTTPS(setCertNative)(JNIEnv *env, jclass cls, jlong handle, jstring cert, jstring password, jint type) {
    free(REQ->cert); free(REQ->cert_password);
    REQ->cert = jdup(env, cert);
    REQ->cert_password = jdup(env, password);
}

/* a callback is set (or removed) on the request; the returned handle only marks it for destroyObjectNative */
static jlong set_callback(hrequest *r, int *flag, jlong weak, jboolean remove) {
    *flag = !remove;
    if (remove) return 0;
    r->self = (jweak) (intptr_t) weak;
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jlong JNICALL HTTPS(setDataTargetNative)(JNIEnv *env, jclass cls, jlong handle, jlong weak, jboolean remove) {
    return set_callback(REQ, &REQ->target, weak, remove);
}

JNIEXPORT jlong JNICALL HTTPS(setDataSourceNative)(JNIEnv *env, jclass cls, jlong handle, jlong weak, jboolean remove) {
    return set_callback(REQ, &REQ->source, weak, remove);
}

JNIEXPORT jlong JNICALL HTTPS(setCertificateVerifierNative)(JNIEnv *env, jclass cls, jlong handle, jlong weak, jboolean remove) {
    return set_callback(REQ, &REQ->verifier, weak, remove);
}

JNIEXPORT void JNICALL HTTPS(setDownloadProgressListenerNative)(JNIEnv *env, jclass cls, jlong handle, jlong weak, jboolean isNull) {
    free((void *) (intptr_t) set_callback(REQ, &REQ->progress, weak, isNull));
}

JNIEXPORT jlong JNICALL HTTPS(createWeakGlobalRefNative)(JNIEnv *env, jclass cls, jobject obj) {
    return (jlong) (intptr_t) (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void JNICALL HTTPS(destroyObjectNative)(JNIEnv *env, jclass cls, jlong handle, jint type) {
    if (!handle) return;
    if (type == 0x04) (*env)->DeleteWeakGlobalRef(env, (jweak) (intptr_t) handle);
    else if (type == 0x01) { free_request(REQ); free(REQ); }
    else free(REQ);
}

JNIEXPORT jlong JNICALL HTTPS(getResponseCodeNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    return REQ->res.code;
}

JNIEXPORT jstring JNICALL HTTPS(getResponseNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    return REQ->res.code ? utf8_string(env, REQ->res.body.data ? REQ->res.body.data : "", REQ->res.body.len) : NULL;
}

JNIEXPORT jstring JNICALL HTTPS(getHeadersNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    return REQ->res.code ? utf8_string(env, REQ->res.headers.data, REQ->res.headers.len) : NULL;
}

JNIEXPORT jstring JNICALL HTTPS(getCookiesNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    return REQ->res.cookies ? (*env)->NewStringUTF(env, REQ->res.cookies) : NULL;
}

/* one row per header name, as received: the name, then each of its values */
JNIEXPORT jobjectArray JNICALL HTTPS(getHeaderListNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    if (!REQ->res.code) return NULL;
    char *copy = strdup(REQ->res.headers.data), *save = NULL;
    char *names[128], *values[128];
    int n = 0;
    for (char *line = strtok_r(copy, "\r\n", &save); line && n < 128; line = strtok_r(NULL, "\r\n", &save)) {
        char *colon = strchr(line, ':');
        if (!colon) continue;
        *colon++ = 0;
        while (*colon == ' ') colon++;
        names[n] = line;
        values[n++] = colon;
    }
    int rows = 0, row_of[128];
    for (int i = 0; i < n; i++) {
        row_of[i] = rows;
        for (int j = 0; j < i; j++)
            if (!strcasecmp(names[i], names[j])) { row_of[i] = row_of[j]; break; }
        if (row_of[i] == rows) rows++;
    }
    jclass string_array = (*env)->FindClass(env, "[Ljava/lang/String;");
    jobjectArray list = (*env)->NewObjectArray(env, rows, string_array, NULL);
    for (int row = 0; row < rows; row++) {
        int count = 0, first = -1;
        for (int i = 0; i < n; i++) if (row_of[i] == row) { count++; if (first < 0) first = i; }
        jobjectArray cells = (*env)->NewObjectArray(env, count + 1, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, cells, 0, (*env)->NewStringUTF(env, names[first]));
        for (int i = 0, c = 1; i < n; i++)
            if (row_of[i] == row) (*env)->SetObjectArrayElement(env, cells, c++, (*env)->NewStringUTF(env, values[i]));
        (*env)->SetObjectArrayElement(env, list, row, cells);
    }
    free(copy);
    return list;
}

JNIEXPORT jlong JNICALL HTTPS(getInputStreamNative)(JNIEnv *env, jclass cls, jlong handle) {
    perform(env, REQ);
    return REQ->res.code ? (jlong) (intptr_t) &REQ->res : 0;
}

JNIEXPORT jint JNICALL Java_com_garsadex_vpn_client_service_https_HttpInputStream_readInputStreamNative(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray buffer, jint offset, jint count) {
    hresponse *res = (hresponse *) (intptr_t) handle;
    size_t left = res->body.len - res->pos;
    if (count == 0) return 0;
    if (!left) return -1;
    if ((size_t) count > left) count = left;
    (*env)->SetByteArrayRegion(env, buffer, offset, count, (const jbyte *) res->body.data + res->pos);
    res->pos += count;
    return count;
}

#define RESPONSE(name) Java_com_garsadex_vpn_client_service_https_HttpResponse_##name
#define RES ((hresponse *) (intptr_t) handle)

JNIEXPORT jlong JNICALL RESPONSE(getResponseCodeNative)(JNIEnv *env, jclass cls, jlong handle) { return RES->code; }

JNIEXPORT jstring JNICALL RESPONSE(getHeadersNative)(JNIEnv *env, jclass cls, jlong handle) {
    return utf8_string(env, RES->headers.data ? RES->headers.data : "", RES->headers.len);
}

JNIEXPORT jstring JNICALL RESPONSE(getResponseNative)(JNIEnv *env, jclass cls, jlong handle) {
    return utf8_string(env, RES->body.data ? RES->body.data : "", RES->body.len);
}

JNIEXPORT jlong JNICALL RESPONSE(getInputStreamNative)(JNIEnv *env, jclass cls, jlong handle) { return handle; }

#define MULTI(name) Java_com_garsadex_vpn_client_service_https_MultiHttpRequest_##name
#define MUL ((hmulti *) (intptr_t) handle)

static jlong create_multi(JNIEnv *env, jobjectArray urls, jobjectArray methods, const char *method) {
    hmulti *m = calloc(1, sizeof *m);
    m->count = (*env)->GetArrayLength(env, urls);
    m->requests = calloc(m->count, sizeof(hrequest));
    for (int i = 0; i < m->count; i++) {
        char *verb = methods ? jdup(env, (*env)->GetObjectArrayElement(env, methods, i)) : strdup(method);
        for (char *c = verb; *c; c++) if (*c >= 'a' && *c <= 'z') *c -= 32;
        hrequest *r = new_request(env, (*env)->GetObjectArrayElement(env, urls, i), verb);
        m->requests[i] = *r;
        free(r); free(verb);
    }
    return (jlong) (intptr_t) m;
}

JNIEXPORT jlong JNICALL MULTI(getNative)(JNIEnv *env, jclass cls, jobjectArray urls) { return create_multi(env, urls, NULL, "GET"); }
JNIEXPORT jlong JNICALL MULTI(postNative)(JNIEnv *env, jclass cls, jobjectArray urls) { return create_multi(env, urls, NULL, "POST"); }
JNIEXPORT jlong JNICALL MULTI(createRequestsNative)(JNIEnv *env, jclass cls, jobjectArray urls, jobjectArray methods) {
    return create_multi(env, urls, methods, NULL);
}

JNIEXPORT void JNICALL MULTI(setConnectTimeoutNative)(JNIEnv *env, jclass cls, jlong handle, jint s) {
    for (int i = 0; i < MUL->count; i++) MUL->requests[i].connect_timeout = s;
}

JNIEXPORT void JNICALL MULTI(setReadTimeoutNative)(JNIEnv *env, jclass cls, jlong handle, jint s) {
    for (int i = 0; i < MUL->count; i++) MUL->requests[i].read_timeout = s;
}

JNIEXPORT void JNICALL MULTI(setCipherNative)(JNIEnv *env, jclass cls, jlong handle, jstring cipher) {
    for (int i = 0; i < MUL->count; i++) { free(MUL->requests[i].cipher); MUL->requests[i].cipher = jdup(env, cipher); }
}

JNIEXPORT void JNICALL MULTI(setGMVersionNative)(JNIEnv *env, jclass cls, jlong handle, jlong v) {
    for (int i = 0; i < MUL->count; i++) MUL->requests[i].gm_version = v;
}

JNIEXPORT void JNICALL MULTI(setResultCallbackNative)(JNIEnv *env, jclass cls, jlong handle, jlong weak, jboolean release) {
    MUL->callback = !release;
    MUL->self = (jweak) (intptr_t) weak;
}

/* runs each request in turn and hands its result on; returns 0 when all ran, else the last curl error */
JNIEXPORT jint JNICALL MULTI(executeNative)(JNIEnv *env, jclass cls, jlong handle) {
    call_self(env, MUL->self, "ensureNotOnMainThread", "()V", 'V');
    if ((*env)->ExceptionCheck(env)) return -1;
    int result = 0;
    for (int i = 0; i < MUL->count; i++) {
        hrequest *r = &MUL->requests[i];
        perform(env, r);
        if (r->res.error) result = r->res.error;
        if (MUL->callback)
            call_self(env, MUL->self, "dispatchResultCallback", "(Ljava/lang/String;IJ)I", 'I',
                      (*env)->NewStringUTF(env, r->url), (jint) r->res.error,
                      (jlong) (r->res.code ? (intptr_t) &r->res : 0));
        if ((*env)->ExceptionCheck(env)) return -1;
    }
    return result;
}

JNIEXPORT jlong JNICALL MULTI(createWeakGlobalRefNative)(JNIEnv *env, jclass cls, jobject obj) {
    return (jlong) (intptr_t) (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void JNICALL MULTI(destroyObjectNative)(JNIEnv *env, jclass cls, jlong handle, jint type) {
    if (!handle) return;
    if (type == 0x02) { (*env)->DeleteWeakGlobalRef(env, (jweak) (intptr_t) handle); return; }
    for (int i = 0; i < MUL->count; i++) free_request(&MUL->requests[i]);
    free(MUL->requests);
    free(MUL);
}

/* The gateway's HTTPS service, started on gateway-address:gateway-port by the first vpnInit that
 * finds it free (with gateway-certificate), one request a connection. It answers the password
 * change (POST /por/changepwd.csp, form field newpsw) with the result code ChangePwdResult reads:
 * 0 changed (the account last told to change its password logs in with the new one from now on,
 * kept in memory), 1 no account was told to, 7 the new one is shorter than password-min-length
 * (or empty). The password policy page (GET /por/perinfo.csp) gives password-rule-mask and
 * password-min-length as the page's script variables g_all_pwp and g_pwd_minlen. Anything else: 404. */
static int service_fd = -1;

static void form_value(const char *body, const char *name, char *out, size_t n) {
    size_t len = strlen(name), m = 0;
    for (const char *p = body; p; p = strchr(p, '&') ? strchr(p, '&') + 1 : NULL) {
        if (strncmp(p, name, len) || p[len] != '=') continue;
        for (p += len + 1; *p && *p != '&' && m < n - 1; p++) {
            if (*p == '%' && hex_digit(p[1]) >= 0 && hex_digit(p[2]) >= 0) {
                out[m++] = (char) (hex_digit(p[1]) << 4 | hex_digit(p[2]));
                p += 2;
            } else {
                out[m++] = *p == '+' ? ' ' : *p;
            }
        }
        break;
    }
    out[m] = 0;
}

static void answer_request(SSL *ssl) {
    char req[8192], answer[512], text[128] = "";
    int len = 0, n;
    char *body = NULL;
    long want = 0;
    while (len < (int) sizeof req - 1 && (n = SSL_read(ssl, req + len, sizeof req - 1 - len)) > 0) {
        req[len += n] = 0;
        if (!body && (body = strstr(req, "\r\n\r\n"))) {
            char *length = strcasestr(req, "\r\nContent-Length:");
            want = length && length < body ? atol(length + 17) : 0;
            body += 4;
        }
        if (body && req + len - body >= want) break;
    }
    if (!body) return;
    int code = -1;
    if (!strncmp(req, "POST /por/changepwd.csp", 23)) {
        char password[128];
        form_value(body, "newpsw", password, sizeof password);
        if (!change_user[0]) code = 1;
        else if (!password[0] || (int) strlen(password) < cfg_min_length) code = 7;
        else {
            copy_setting(changed_user, sizeof changed_user, change_user);
            copy_setting(changed_password, sizeof changed_password, password);
            change_user[0] = 0;
            code = 0;
        }
    }
    if (!strncmp(req, "GET /por/perinfo.csp", 20)) {
        code = 0;
        snprintf(text, sizeof text, "var g_all_pwp = parseInt(\"%d\");\nvar g_pwd_minlen = \"%d\";\n",
                 cfg_rule_mask, cfg_min_length);
    } else if (code >= 0) snprintf(text, sizeof text, "%d", code);
    n = snprintf(answer, sizeof answer, "HTTP/1.1 %s\r\nContent-Type: text/plain\r\nContent-Length: %zu\r\n"
                 "Connection: close\r\n\r\n%s", code < 0 ? "404 Not Found" : "200 OK", strlen(text), text);
    SSL_write(ssl, answer, n);
}

static void *gateway_service(void *ctx) {
    for (;;) {
        int fd = accept(service_fd, NULL, NULL);
        if (fd < 0) continue;
        struct timeval tv = {10, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        SSL *ssl = SSL_new(ctx);
        SSL_set_fd(ssl, fd);
        if (SSL_accept(ssl) == 1) {
            answer_request(ssl);
            SSL_shutdown(ssl);
        }
        SSL_free(ssl);
        close(fd);
    }
    return NULL;
}

static void start_gateway_service(void) {
    if (service_fd >= 0 || !cfg_cert[0]) return;
    SSL_CTX *ctx = SSL_CTX_new(TLS_server_method());
    int fd = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(cfg_port) };
    pthread_t thread;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    if (!ctx || fd < 0 || inet_pton(AF_INET, cfg_addr, &sa.sin_addr) != 1
            || SSL_CTX_use_certificate_chain_file(ctx, cfg_cert) != 1
            || SSL_CTX_use_PrivateKey_file(ctx, cfg_cert, SSL_FILETYPE_PEM) != 1
            || bind(fd, (struct sockaddr *) &sa, sizeof sa) || listen(fd, 8)) {
        fprintf(stderr, "sauth_forward: no gateway service on %s:%d (%s)\n", cfg_addr, cfg_port, strerror(errno));
        if (fd >= 0) close(fd);
        SSL_CTX_free(ctx);
        return;
    }
    service_fd = fd;
    if (pthread_create(&thread, NULL, gateway_service, ctx) == 0) pthread_detach(thread);
}
