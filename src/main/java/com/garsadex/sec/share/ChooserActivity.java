package com.garsadex.sec.share;

import android.content.Intent;

/**
 * The resolver for chooser intents: resolves the intent the chooser wraps (EXTRA_INTENT) and
 * shows the chooser's title when it has one.
 */
public class ChooserActivity extends ResolverActivity {

    @Override
    Intent getTargetIntent() {
        return getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Override
    CharSequence getTitleText() {
        CharSequence title = getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE);
        return title != null ? title : super.getTitleText();
    }
}
