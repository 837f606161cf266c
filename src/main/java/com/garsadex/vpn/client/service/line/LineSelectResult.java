/*
 * Carries the outcome of one selection: the URL to use, a line type, the VPN server address and
 * the candidate list. LineSelectManager caches only results whose lineType is 2, and toString
 * leaves out the candidates.
 */
package com.garsadex.vpn.client.service.line;

import java.util.Locale;

/*
 * 线路选择结果
 */
public class LineSelectResult {
    /// 成功后选择的地址,可以用于登录
    public String selectUrl;
    /// 线路类型
    public int lineType;
    /// VPN服务器的地址
    public String vpnAddress;
    /// 候选地址列表
    public String[] candidates;
    
    public LineSelectResult(String selectUrl, int lineType, String vpnAddress, String[] candidates) {
        this.lineType = lineType;
        this.selectUrl = selectUrl;
        this.vpnAddress = vpnAddress;
        this.candidates = candidates;
    }
    
    @Override
    public String toString() {
        return String.format(
                Locale.getDefault(),
                "selectUrl:%s, lineType:%d, vpnAddress:%s",
                selectUrl,
                lineType,
                vpnAddress);
    }
}
