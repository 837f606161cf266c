/*
 * Holds one network type's cached record as four strings: the ';'-joined selected URL and VPN
 * address, the network info, the ';'-joined candidates, and the write time in milliseconds.
 */
package com.garsadex.vpn.client.service.line;

import java.util.Locale;

/**
 * 路由信息,此对数据进行了封装方便个性能操作.
 */
public class LineInfo{
    public String line;
    public String networkInfo;
    public String candidate;
    public String time;

    /**
     * Uses empty strings rather than nulls, so buildCacheJson writes every field of an empty
     * record.
     */
    LineInfo(){
        line = "";
        networkInfo = "";
        candidate = "";
        time = "";
    }

    LineInfo(String lineStr, String networkInfo, String candidate, String timeStr){
        this.line = lineStr;
        this.networkInfo = networkInfo;
        this.candidate = candidate;
        this.time = timeStr;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.getDefault(),
                "Line:%s, networkInfo:%s, candidate:%s, time:%s",
                line, networkInfo, candidate, time);
    }
}
