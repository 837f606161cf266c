package com.garsadex.activity.view;

import android.view.ContextMenu;
import android.view.View;

/** 不显示复制/粘贴菜单 */
class NumberEditContextMenuListener implements View.OnCreateContextMenuListener {
    final NumberEditView view;

    NumberEditContextMenuListener(NumberEditView view) {
        this.view = view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
    }
}
