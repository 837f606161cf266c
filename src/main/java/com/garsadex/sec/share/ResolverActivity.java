package com.garsadex.sec.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.LocaleResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick which allowed app handles an intent that more than one app can take.
 * ShareRestrictionManager sends the intent here with its component replaced; the apps listed are
 * those the hooked package manager still reports, so apps the share policy forbids are absent.
 * The two buttons start the first two apps directly; a long press opens an app's settings.
 */
public class ResolverActivity extends Activity implements AdapterView.OnItemClickListener {
    ResolveListAdapter adapter;
    ListView listView;
    DisplayResolveInfo firstTarget;
    DisplayResolveInfo secondTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = getTargetIntent();
        List<DisplayResolveInfo> items = new ArrayList<>();
        if (target != null) {
            for (ResolveInfo info : getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY)) {
                items.add(new DisplayResolveInfo(this, info, info.loadLabel(getPackageManager()), null, target));
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getTitleText());
        root.addView(title);

        adapter = new ResolveListAdapter(items);
        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new ResolverItemLongClickListener(this));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        firstTarget = items.size() > 0 ? items.get(0) : null;
        secondTarget = items.size() > 1 ? items.get(1) : null;
        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, firstTarget, new FirstButtonClickListener(this));
        addButton(buttons, secondTarget, new SecondButtonClickListener(this));
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * The intent to resolve: the one this activity was started with, without its component.
     */
    Intent getTargetIntent() {
        return new Intent(getIntent()).setComponent(null);
    }

    CharSequence getTitleText() {
        return LocaleResources.resources.chooseApplication;
    }

    private void addButton(LinearLayout parent, DisplayResolveInfo target, View.OnClickListener listener) {
        if (target != null) {
            Button button = new Button(this);
            button.setText(target.displayLabel);
            button.setOnClickListener(listener);
            parent.addView(button);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pos = position - listView.getHeaderViewsCount();
        if (pos >= 0) {
            onButtonClick(adapter.getItem(pos));
        }
    }

    void onButtonClick(DisplayResolveInfo target) {
        if (target != null) {
            Intent intent = new Intent(target.resolveIntent);
            intent.setComponent(new ComponentName(target.resolveInfo.activityInfo.packageName,
                    target.resolveInfo.activityInfo.name));
            startActivity(intent);
        }
        finish();
    }

    Drawable loadIconForResolveInfo(ResolveInfo info) {
        return info.loadIcon(getPackageManager());
    }

    void showInfoOptions(ResolveInfo info) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", info.activityInfo.packageName, null)));
    }

    final class ResolveListAdapter extends BaseAdapter {
        private final List<DisplayResolveInfo> items;

        ResolveListAdapter(List<DisplayResolveInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DisplayResolveInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ResolveInfo at a position of the list (filtered: the list as shown).
         */
        ResolveInfo getResolveInfo(int position, boolean filtered) {
            return items.get(position).resolveInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayResolveInfo info = items.get(position);
            LinearLayout row = new LinearLayout(ResolverActivity.this);
            ImageView icon = new ImageView(ResolverActivity.this);
            TextView label = new TextView(ResolverActivity.this);
            label.setText(info.displayLabel);
            row.addView(icon);
            row.addView(label);
            if (info.icon != null) {
                icon.setImageDrawable(info.icon);
            } else {
                new ImageIconLoadTask(ResolverActivity.this, icon).execute(info);
            }
            return row;
        }
    }
}
