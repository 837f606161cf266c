package com.garsadex.vpn.client.service.https;

import java.nio.ByteBuffer;

/**
 * 请求数据写入回调，用于Native层将数据交给Java层
 */
public interface DataTarget {
    /**
     * 设置请求数据大小
     * @param size 请求数据的大小
     */
    public void setSize(int size);

    /**
     * 重置
     */
    public void reset();

    /**
     * 写入数据
     * @param buffer 数据缓冲区
     * @return 数据大小
     */
    public int write(ByteBuffer buffer);
}
