package com.garsadex.vpn.client.service.https;

import java.nio.ByteBuffer;

/**
 * 请求数据源回调，用于Java层提供数据给Native层使用
 */
public interface DataSource {
    /**
     * 获取请求数据的大小
     * @return 请求数据的大小
     */
    public int getSize();

    /**
     * 读取数据到缓冲区
     * @param buffer 输入缓冲区
     * @return 读取的数据大小
     */
    public int read(ByteBuffer buffer);
}
