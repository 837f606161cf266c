package com.garsadex.activity.view;

/**
 * 证书管理页的回调: 返回, 选中证书, 导入证书(箭头按钮), 删除证书
 */
public interface CertEventListener {
    void dismissAndUnregister();

    void onCertSelected(String name, Object value);

    void onImportCert();

    void onCertDeleted(String name, Object value);
}
