/*
 * Keeps the last line-selection outcome in a private SharedPreferences file as one JSON string,
 * and decides whether that outcome can be reused. The JSON holds the server host with its port
 * plus one record for WiFi and one for mobile. saveSelectResult parses the stored JSON into a
 * NetworkCache, replaces the record for the current network type and writes it back, while
 * getCachedLines and getCachedCandidates read single fields straight from the stored string.
 * isReselectRequired accepts the cache only when the record is under a day old, the host matches
 * the request and the stored network info matches the current one. initialize must run first,
 * since every preference access uses the saved Context.
 */
package com.garsadex.vpn.client.service.line;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.log.SafeLog;
import com.garsadex.vpn.client.service.netmonitor.NetworkMonitorUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存本地选择线路的结果
 */
public class LineCacheManager {
    /**
     * Guards initialize against a second call. Until it is set, currentNetworkState returns null
     * and the reselect checks report that a new selection is needed.
     */
    private boolean mInitialized = false;
    
    /**
     * Used for every preference access. It is null before initialize, so saving or reading the
     * cache needs initialize to have run first.
     */
    private Context mContext;

    /**
     * Package-private, so the single shared instance comes from LineCacheManagerHolder through
     * getInstance.
     */
    LineCacheManager() {
    }

    public void initialize(Context context) {
        // Only the first Context is kept; later calls return without replacing it.
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        this.mContext = context;
    }
    
    public static final LineCacheManager getInstance() {
        return LineCacheManagerHolder.instance;
    }
    
    /**
     * 保存选路结果到SP中，其中SP中的LINE字段用;连成1个字符串保存，依次为首选地址和VPN地址
     * eg: Line:首选外网Url;VpnAddress
     * @param inputUrl [I] 输入的地址
     * @param networkState [I] 网络状态
     * @param selectResult [I] 选路结果
     */
    void saveSelectResult(String inputUrl, NetworkState networkState, LineSelectResult selectResult){
        // Incomplete input is rejected before any preference write, so a bad call leaves the
        // stored cache untouched.
        if (TextUtils.isEmpty(inputUrl) || selectResult == null || networkState == null) {
            SafeLog.error(TAG, "select result is error");
            return;
        }
        
        // When the server host changes, the whole preferences file is cleared, so the records for
        // both network types are dropped, not only the one being written.
        final String cachedHost = getCachedHost();
        final String hostWithPort = getHostWithPort(inputUrl);
        final boolean isHostSame = TextUtils.equals(hostWithPort, cachedHost);
        if (!isHostSame) {
            SafeLog.debug(TAG, "VPN host is different. Clear cache.[%s][%s]", hostWithPort, cachedHost);
            clearCache(mContext);
        }

        // After a clear, apply has already updated the in-memory preferences, so readCache yields
        // an empty string and parseCacheJson starts from empty WiFi and mobile records.
        NetworkCache cache = parseCacheJson(readCache());
        // The host is stored in host:port form, the same form that isReselectRequired compares
        // against.
        cache.setHost(hostWithPort);

        /**
         * 设置Line.
         * 其中SP中的LINE字段用;连成1个字符串保存，依次为首选地址和VPN地址
         * eg: Line:首选外网Url;VpnAddress
         */
        final String lineStr = String.format(
                Locale.getDefault(),
                "%s;%s",
                selectResult.selectUrl,
                selectResult.vpnAddress);
        // Milliseconds since the epoch, stored as text; isCacheTimeValid parses it back with
        // Long.parseLong.
        final String currentTime = String.valueOf(System.currentTimeMillis());

        // Joins the candidates with ';' and leaves no trailing separator, so {a, b, c} becomes
        // a;b;c, which is the form getCachedCandidates splits again.
        StringBuilder candidatesBuilder = new StringBuilder();
        String[] candidates = selectResult.candidates;
        final int len = candidates.length;
        for ( int i = 0; i < len; i++){
            if( i < len - 1){
                candidatesBuilder.append(candidates[i]).append(";");
            } else {
                candidatesBuilder.append(candidates[i]);
            }
        }
        SafeLog.info(TAG, "Candidates:" + Arrays.toString(candidates));

        // LineInfo takes its fields in this order: line, network info, candidates, time.
        LineInfo newLineInfo = new LineInfo(lineStr, networkState.info,
                candidatesBuilder.toString(), currentTime);

        // 更新缓存到NetworkCache中：1为WiFi，0为Mobile
        if (1 == networkState.type) {
            // Only the record for the current type is replaced; the other type's record is taken
            // over unchanged from the parsed cache.
            cache.setWifiInfo(newLineInfo);
        } else if (0 == networkState.type) {
            cache.setMobileInfo(newLineInfo);
        } else {
            // For any type other than 1 or 0 the stored cache is not written, although a host
            // change above has already cleared it.
            SafeLog.error(TAG, "Wrong network type!");
            return;
        }
        
        SafeLog.info(TAG, "Update New cache json:" + buildCacheJson(cache));
        saveCache(buildCacheJson(cache));
    }

    /**
     * 获取缓存的路由信息
     */
    String[] getCachedLines(int networkType) {
        // Reads the Line field of the given type's record and splits it into the selected URL at
        // index 0 and the VPN address at index 1.
        final String cacheStr = readCache();
        String[] lineInfo = new String[0];

        // Types other than 0 and 1 fall through and return the empty array.
        if (networkType == 0) {
            String MobileLineStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_MOBILE),
                    KEY_LINE, "");
            if (!TextUtils.isEmpty(MobileLineStr)) {
                lineInfo = MobileLineStr.split(";");
                // Fewer than two parts cannot supply both values, so an empty array is returned.
                // For example, "internet;vpnip" gives two parts and is kept, while a lone
                // "internet" gives an empty result.
                if ( 1 >= lineInfo.length){
                    lineInfo = new String[0];
                }
            }
        } else if (1 == networkType) {
            String wifiLineStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_WIFI),
                    KEY_LINE, "");
            if (!TextUtils.isEmpty(wifiLineStr)) {
                lineInfo = wifiLineStr.split(";");
                if ( 1 >= lineInfo.length){
                    lineInfo = new String[0];
                }
            }
        }
        return lineInfo;
    }

    /**
     * 获取候选路由,此函数用来从缓存中读取上次选路对应的备选部分.
     * @param networkType [I] 网络类型
     * @return 候选地址，没有时返回空数组
     */
    String[] getCachedCandidates(int networkType) {
        // Uses the same lookup as getCachedLines, but on the Candidate field, and keeps any
        // non-empty split.
        final String cacheStr = readCache();
        String[] candidates = new String[0];

        if (networkType == 0) {
            String mobileLineStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_MOBILE),
                    KEY_CANDIDATES, "");
            if (!TextUtils.isEmpty(mobileLineStr)) {
                candidates = mobileLineStr.split(";");
                // split drops trailing empty strings, so text made only of separators, such as
                // ";;", splits to zero elements.
                if ( 0 >= candidates.length){
                    candidates = new String[0];
                }
            }
        } else if (1 == networkType) {
            String wifiLineStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_WIFI),
                    KEY_CANDIDATES, "");
            if (!TextUtils.isEmpty(wifiLineStr)) {
                candidates = wifiLineStr.split(";");
                if ( 0 >= candidates.length){
                    candidates = new String[0];
                }
            }
        }
        return candidates;
    }
    
    /**
     * 保存选路的缓存数据
     * @param cacheJsonStr 缓存数据
     */
    private void saveCache(String cacheJsonStr) {
        // readCache uses the same preference key, and clearCache removes it together with
        // everything else in the file.
        final String SELECT_LINE_CACHE_INFO = "key.NETWORK_CACHE_INFO";
        putPreference(mContext, SELECT_LINE_CACHE_INFO, cacheJsonStr);
    }
    
    /**
     * 读取选路的缓存数据
     */
    private String readCache() {
        final String SELECT_LINE_CACHE_INFO = "key.NETWORK_CACHE_INFO";
        return getPreference(mContext, SELECT_LINE_CACHE_INFO);
    }
    
    /**
     * 获取network info.
     * @param networkType 网络类型
     * @return network info.
     */
    private String getCachedInfo(int networkType) {
        // Returns the Info string of the given type's record. It returns an empty string for an
        // unknown type, an absent record or an absent field.
        final String cacheStr = readCache();
        String info = "";
        switch (networkType) {
            case 0: {
                String MobileInfoStr = JsonUtils.getString(
                        JsonUtils.getJsonObjectFromJson(cacheStr, KEY_MOBILE),
                        KEY_INFO, "");
                info = MobileInfoStr;
            }
            break;
            case 1: {
                String wifiInfoStr = JsonUtils.getString(
                        JsonUtils.getJsonObjectFromJson(cacheStr, KEY_WIFI),
                        KEY_INFO, "");
                info = wifiInfoStr;
            }
            break;
            default:
                break;
        }

        return info;
    }
    
    /**
     * 获取VPN服务器的Host
     * @return 成功返回服务器地址，失败返回""
     */
    private String getCachedHost(){
        // Reads the top-level Host field of the stored JSON; an empty or unparsable cache yields
        // the empty default.
        return JsonUtils.getStringFromJson(readCache(), KEY_HOST, "");
    }
    
    /**
     * 判断当前缓存时间是否超过1天，超过1天则失效
     * @param networkType [I] 网络类型
     *
     * @return true 缓存可用，没有超过1天
     */
    private boolean isCacheTimeValid(int networkType) {
        // The record is valid only if its stored Time plus CACHE_TIME (24*60*60*1000 = 86,400,000
        // ms) is later than now. For example, a time written 23 hours ago passes and one written
        // 25 hours ago fails.
        final String cacheStr = readCache();
        SafeLog.info(TAG, "Current Cache Info:" + cacheStr);
        if (TextUtils.isEmpty(cacheStr)) {
            return false;
        }
        
        // Stays empty for a type other than 0 or 1, and the check below treats that as expired.
        String TimeStr = "";
        if (networkType == 0) {
            TimeStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_MOBILE),
                    KEY_TIME, "");
        } else if (1 == networkType) {
            TimeStr = JsonUtils.getString(
                    JsonUtils.getJsonObjectFromJson(cacheStr, KEY_WIFI),
                    KEY_TIME, "");
        }
        
        try {
            if (!TextUtils.isEmpty(TimeStr) && Long.parseLong(TimeStr) + CACHE_TIME > System.currentTimeMillis()) {
                return true;
            }
        } catch (Exception e) {
            SafeLog.info(TAG, "check cache valid error, ", e);
            return false;
        }
        
        return false;
    }

    /**
     * 返回当前的网络状态信息，调用此方法时必须成功init之后才能调用，否则返回值为null
     *
     * @return 当前的网络状态信息
     */
    NetworkState currentNetworkState() {
        // Without initialize there is no Context to query, and startSelection treats the null as a
        // reason to return false.
        if (!mInitialized) {
            return null;
        }

        int type = NetworkMonitorUtils.getNetworkType(mContext);
        String info = NetworkMonitorUtils.getNetworkInfo(mContext, type);
        return new NetworkState(type, info);
    }

    /**
     * 判断是否需要进行重选路
     *
     * @param inputUrl 用户传进来的url.
     * @return true 需要进行重选路
     */
    boolean isReselectRequired(String inputUrl) {
        // Any failing check forces a new selection. The checks run in this order: initialization,
        // a non-empty URL, cache age, host match, then network info.
        if (!mInitialized) {
            return true;
        }

        if (TextUtils.isEmpty(inputUrl)) {
            return true;
        }

        // 1.缓存是否在有效期内
        int type = NetworkMonitorUtils.getNetworkType(mContext);
        // Cache age is checked for the network type active now, so a fresh WiFi record does not
        // count while the device is on mobile.
        if (!isCacheTimeValid(type)) {
            SafeLog.warn(TAG, "Cache Line is invalid, need reselect line.");
            return true;
        }
        
        // 2.缓存的host与当前连接的是否相同
        final String hostWithPort = getHostWithPort(inputUrl);
        // Compared in the same host:port form that saveSelectResult stored.
        final String cachedHost = getCachedHost();
        if (!TextUtils.equals(hostWithPort, cachedHost)) {
            SafeLog.info(TAG, "VPN host is different, need reselect line.[%s][%s]", hostWithPort, cachedHost);
            return true;
        }
        
        // 3.缓存的Info与当前连接的是否相同
        return isCachedNetworkChanged();
    }

    /**
     * 判断当前网络是否改变，比较当前连接的网络信息和缓存中的是否相同
     *
     * @return true：改变
     */
    private boolean isCachedNetworkChanged() {
        if (!mInitialized) {
            return true;
        }

        int type = NetworkMonitorUtils.getNetworkType(mContext);
        String cacheInfo = getCachedInfo(type);
        // An empty stored Info is treated as a change, so a record saved without network info is
        // never reused.
        if (TextUtils.isEmpty(cacheInfo)) {
            SafeLog.info(TAG, "Cache is empty");
            return true;
        }

        String currentInfo = NetworkMonitorUtils.getNetworkInfo(mContext, type);
        // Any difference in the info string, such as a different WiFi network, counts as a change.
        return !TextUtils.equals(currentInfo, cacheInfo);
    }
    

    /**
     * 从输入的url中提取出VPN服务器的主机地址，如果端口号存在，则带端口号。
     * eg.传进来的是https://10.2.231.4:443/por/login_auth.csp?random=0.8888888
     * 则返回的是10.2.231.4:443
     * eg2.传进来的是https://10.2.231.4/por/login_auth.csp?random=0.8888888
     * 则返回的是10.2.231.4:443
     * @param url 传进来的url
     * @return Host
     */
    private String getHostWithPort(String url) {
        String host = extractHost(url);
        int port = extractPort(url);

        String hostWithPort;
        if (port != -1) {
            hostWithPort = String.format(Locale.getDefault(), "%s:%s", host, port);
        } else {
            hostWithPort = host;
        }

        return hostWithPort;
    }

    /**
     * 从输入的url中提取出VPN服务器的主机地址
     * @param url 传进来的url，没有scheme时按http://处理
     * @return 主机地址，失败返回""
     */
    private static String extractHost(String url) {
        String urlWithScheme;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            urlWithScheme = url;
        } else {
            urlWithScheme = String.format(Locale.getDefault(), "%s%s", "http://", url);
        }
        
        String host = "";
        try {
            URL targetUrl = new URL(urlWithScheme);
            host = targetUrl.getHost();
        } catch (MalformedURLException e) {
            // A URL that still fails to parse yields an empty host.
            SafeLog.info(TAG, "Get host from url fail.", e);
        }
        
        return host;
    }

    /**
     * 从输入的地址中取得VPN服务器的端口号
     * @param url 输入的VPN服务器的地址
     * @return VPN服务器的Port，失败返回-1
     */
    private static int extractPort(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }

        String urlWithScheme;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            urlWithScheme = url;
        } else {
            urlWithScheme = String.format(Locale.getDefault(), "%s%s", "http://", url);
        }
        
        int port = -1;
        try {
            URL targetUrl = new URL(urlWithScheme);
            port = targetUrl.getPort();

            SafeLog.info(TAG, "From select url, port:" + port);
            // The default port is filled in only when the caller's own URL carried the scheme. A
            // scheme that was added above just for parsing leaves the port at -1.
            if (port == -1) {
                if (url.startsWith("http://")) {
                    port = 80;
                }
                if (url.startsWith("https://")) {
                    port = 443;
                }
            }

        } catch (MalformedURLException e) {
            SafeLog.info(TAG, "Get host from url fail.", e);
        }

        return port;
    }
    
    /**
     * 将缓存数据从json格式解析出来
     * @param cacheJsonStr json格式的缓存数据
     * @return 解析出来的NetworkCache
     */
    private static NetworkCache parseCacheJson(final String cacheJsonStr) {
        // An empty stored string yields a cache with an empty host and empty WiFi and mobile
        // records rather than null fields, so buildCacheJson can read both records.
        NetworkCache networkCache = new NetworkCache();
        if (TextUtils.isEmpty(cacheJsonStr)) {
            networkCache.setHost("")
                    .setWifiInfo(new LineInfo())
                    .setMobileInfo(new LineInfo());
            return networkCache;
        }
        
        // 获取Host数据
        String host = JsonUtils.getStringFromJson(cacheJsonStr, KEY_HOST, "");
        
        // 获取Wifi数据
        JSONObject wifiJsonObject = JsonUtils.getJsonObjectFromJson(cacheJsonStr, KEY_WIFI);
        // A missing record gives a null JSONObject, for which getString returns the empty default,
        // so each field falls back to an empty string.
        String wifiInfo = JsonUtils.getString(wifiJsonObject, KEY_INFO, "");
        String wifiLine = JsonUtils.getString(wifiJsonObject, KEY_LINE, "");
        String wifiTime = JsonUtils.getString(wifiJsonObject, KEY_TIME, "");
        String wifiCandidate = JsonUtils.getString(wifiJsonObject, KEY_CANDIDATES, "");
        LineInfo wifiLineInfo = new LineInfo(wifiLine, wifiInfo, wifiCandidate, wifiTime);
        
        // 获取Mobile数据
        JSONObject mobileJsonObject = JsonUtils.getJsonObjectFromJson(cacheJsonStr, KEY_MOBILE);
        String mobileInfo = JsonUtils.getString(mobileJsonObject, KEY_INFO, "");
        String mobileLine = JsonUtils.getString(mobileJsonObject, KEY_LINE, "");
        String mobileTime = JsonUtils.getString(mobileJsonObject, KEY_TIME, "");
        String mobileCandidate = JsonUtils.getString(mobileJsonObject, KEY_CANDIDATES, "");
        LineInfo mobileLineInfo = new LineInfo(mobileLine, mobileInfo, mobileCandidate, mobileTime);
        
        // The setters return the cache itself, which lets the calls be chained.
        networkCache.setHost(host)
                .setWifiInfo(wifiLineInfo)
                .setMobileInfo(mobileLineInfo);
        
        return networkCache;
    }

    /**
     * 从NetworkCache中创建新的json格式的缓存数据
     * @param cache 当前的NetworkCache数据
     * @return json格式的缓存数据
     */
    private static String buildCacheJson(NetworkCache cache) {
        // Returns null for a null cache or a JSON error; otherwise every key of both records is
        // written.
        if (cache == null) {
            SafeLog.error(TAG, "Network Cache info is null!");
            return null;
        }
        
        JSONObject cacheJSONObject = new JSONObject();
        try {
            cacheJSONObject.put(KEY_HOST, cache.getHost());
            
            JSONObject wifiJSONObject = new JSONObject();
            wifiJSONObject.put(KEY_LINE, cache.getWifiInfo().line);
            wifiJSONObject.put(KEY_INFO, cache.getWifiInfo().networkInfo);
            wifiJSONObject.put(KEY_TIME, cache.getWifiInfo().time);
            wifiJSONObject.put(KEY_CANDIDATES, cache.getWifiInfo().candidate);
            cacheJSONObject.put(KEY_WIFI, wifiJSONObject);
            
            JSONObject mobileJSONObject = new JSONObject();
            mobileJSONObject.put(KEY_LINE, cache.getMobileInfo().line);
            mobileJSONObject.put(KEY_INFO, cache.getMobileInfo().networkInfo);
            mobileJSONObject.put(KEY_TIME, cache.getMobileInfo().time);
            mobileJSONObject.put(KEY_CANDIDATES, cache.getMobileInfo().candidate);
            cacheJSONObject.put(KEY_MOBILE, mobileJSONObject);
            
            // Produces the layout that readCache callers and parseCacheJson expect: Host at the
            // top level, and WiFi and Mobile objects holding Line, Info, Time and Candidate.
            return cacheJSONObject.toString();
        } catch (JSONException e) {
            SafeLog.info(TAG, "Error:", e);
        }
        
        return null;
    }

    /**
     * 保存非敏感数据到Preferences中
     * @param context Context
     * @param key 存储数据的Key
     * @param value 存储数据的Value
     */
    private static void putPreference(Context context, String key, String value) {
        // Every read, write and clear uses this one private preferences file.
        SharedPreferences sp = context.getSharedPreferences("com.network.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously but updates the in-memory values at once, so an
        // immediate read sees the new string.
        editor.apply();
    }
    
    /**
     * 根据Key读取非敏感数据
     * @param context Context
     * @param key 存储数据的Key
     * @return 根据Key读取的数据
     */
    private static String getPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("com.network.prefs", Context.MODE_PRIVATE);
        // An absent key reads as an empty string, which the callers treat as no cache.
        return sp.getString(key, "");
    }

    /**
     * 清除选路保存的缓存数据
     * @param context Context
     */
    public static void clearCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.network.prefs", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            // clear removes every key in the file, not only the cache entry.
            editor.clear();
            editor.apply();
            SafeLog.info(TAG, "Clear Select Line Cache.");
        }
    }
    
    // 缓存数据的过期时间
    private static final long CACHE_TIME = 24 * 60 * 60 * 1000L;
    /**
     * These are the JSON field names of the stored cache; they must stay the same for caches
     * written earlier to be read back.
     */
    private static final String KEY_LINE = "Line";
    private static final String KEY_HOST = "Host";
    private static final String KEY_WIFI = "WiFi";
    private static final String KEY_MOBILE = "Mobile";
    private static final String KEY_INFO = "Info";
    private static final String KEY_TIME = "Time";
    private static final String KEY_CANDIDATES = "Candidate";
    
    private static final String TAG = "LineCacheManager";
}
