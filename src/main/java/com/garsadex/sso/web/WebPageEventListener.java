package com.garsadex.sso.web;

public interface WebPageEventListener {
    void onHtmlHierarchyChange();
    void onHtmlHierarchyStart(String token);
    void onHtmlHierarchy(String token, String data);
    void onDataChange(String codeId, String initCodeId, String id, String tag, String type, String value);
    void onHtmlHierarchyEnd(String token);
}
