package com.garsadex.activity.view;

import android.view.View;
import android.widget.AdapterView;

/** 长按证书: 显示删除按钮, 记下按钮区域(点在区域外则收起) */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final CertManageView manageView;

    ItemLongClickListener(CertManageView certManageView) {
        this.manageView = certManageView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        this.manageView.touchRect = this.manageView.certAdapter.showDeleteButton(view, position);
        return true;
    }
}
