package com.garsadex.activity.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/** 不进入文字选择(复制/粘贴)模式 */
class NumberEditActionModeCallback implements ActionMode.Callback {
    final NumberEditView view;

    NumberEditActionModeCallback(NumberEditView view) {
        this.view = view;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
