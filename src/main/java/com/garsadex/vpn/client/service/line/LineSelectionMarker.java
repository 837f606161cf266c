package com.garsadex.vpn.client.service.line;

class LineSelectionMarker {
}
/*
缓存本地线路结果的JSON格式：
#Host 表示上次VPN服务器的地址，含IP和端口号。如果当前的VPN服务器地址与上次的一致，
          则使用缓存的线路，否则重新选路。
#WiFi/Mobile 分别表示最后一次Wifi连接和Mobile连接所用的线路
#Line 指选择的地址，依次为首选地址和VPN地址，用;分隔
#Candidate 本次选路的候选地址，用;分隔
#Info 表示最后一次网络的信息
#Time 表示缓存写入的时间，缓存有效期为1天，逾期会重新选路

//缓存结构
        {
        "Host": "10.2.81.4:443",
        "WiFi": {
            "Line": "internet;vpnip",
            "Time": "1482313677664",
            "Candidate":"internet;vpnip;anotherurl;anotherip",
            "Info": "example-ssid@wpa-psk"
                    },
        "Mobile":  {
            "Line": "internet1;vpnip1",
            "Time": "1482313685238",
            "Candidate":"internet1;internet2;vpnip1;vpnip2",
            "Info": "000000000000000"
                     }
        }
*/
