/*
 * Holds a map from form field names to file paths and flattens it into two parallel string arrays,
 * names first and paths second, with one shared index per entry.
 */
package com.garsadex.vpn.client.service.https;

import java.util.Map;
import java.util.Set;

/**
 * 文件信息类，用于设置Post上传的文件
 */
public class FileInfo {
    /** 文件列表 */
    private Map files;

    /**
     * 构造函数
     * @param files 文件列表，Key为文件ID（表单字段名），Value为文件路径
     */
    public FileInfo(Map files) {
        this.files = files;
    }

    /**
     * 获取文件对应数组
     * @return 文件对应数组，其中String[0] 为Key数组，String[1]为与Key数组对应的值数组
     */
    String[][] toArrays() {
        String[] keys = new String[files.size()];
        String[] values = new String[files.size()];
        Set<Map.Entry> tmp = files.entrySet();
        int i = 0;
        for (Map.Entry entry : tmp) {
            keys[i] = (String) entry.getKey();
            values[i] = (String) entry.getValue();
            // A null path becomes an empty string, so the values array never holds null.
            if (values[i] == null) {
                values[i] = "";
            }
            i++;
        }

        return new String[][]{keys, values};
    }
}
