package com.garsadex.activity.view;

class RelayoutTask implements Runnable {
    final AuthView authView;

    RelayoutTask(AuthView authView) {
        this.authView = authView;
    }

    @Override
    public void run() {
        this.authView.relayout();
    }
}
