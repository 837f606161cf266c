/*
 * Certificate management screen: a header row with Back, a centered title and Add sits above a
 * scroll area holding the certificate list and a row that starts certificate import. The list is
 * backed by CertManageAdapter, which the public methods fill, refresh and select through, while
 * item clicks and long presses go to separate listener classes given this view. Header and import
 * clicks arrive in onClick and become CertEventListener calls, showing a toast when no entry is
 * selected or no certificate path exists. When the package-visible touchRect is set, a touch down
 * outside it calls showDeleteButton(null, -1) on the adapter and clears the rect.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.ThemeColors;
import com.garsadex.ssl.vpn.common.UiStrings;
import com.garsadex.ssl.vpn.common.VersionUtils;

public class CertManageView extends LinearLayout implements android.view.View.OnClickListener
{
	private Button backButton = null;
	private Button certButton = null;
	private Button addButton = null;
	private CertListView certList = null;
	CertManageAdapter certAdapter = null;
	CertEventListener eventListener = null;
	private Button arrowButton = null;
	Rect touchRect = null;

	public CertManageView(Context context)
	{
		super(context);

		// The same 28 dp size bounds both the back and arrow icons; setCompoundDrawables needs
		// explicit bounds, unlike its intrinsic-bounds variant.
		int icon_size = DisplayUtils.dpToPx(28);

		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setOrientation(VERTICAL);
		setBackgroundColor(ThemeColors.GRAY_LIGHT);

		LinearLayout headLayout = new LinearLayout(context);
		addView(headLayout);

		ScrollView clientView = new ScrollView(context);
		addView(clientView);
		clientView.setFillViewport(true);

		LinearLayout clientLayout = new LinearLayout(context);
		clientView.addView(clientLayout);
		clientLayout.setOrientation(VERTICAL);
		clientLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		clientLayout.setBackgroundColor(Color.rgb(0xef, 0xef, 0xf4));

		headLayout.setOrientation(HORIZONTAL);
		headLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		headLayout.setBackgroundColor(ThemeColors.GRAY_WHITE);
		backButton = new TextButton(context, UiStrings.strings.BACK);
		DisplayUtils.applyTextStyle(backButton, false);
		// Zero left padding pulls the back icon to the edge, while the other three paddings are
		// kept.
		backButton.setPadding(0, backButton.getPaddingTop(),
				backButton.getPaddingRight(), backButton.getPaddingBottom());
		backButton.setOnClickListener(this);
		headLayout.addView(backButton);

		// A failed icon load is only logged, and the button keeps its text without an icon.
		try
		{
			Bitmap backIcon = DisplayUtils.loadBitmap(context,
					"es_back48.png");
			Drawable iconDrawable = new BitmapDrawable(getResources(), backIcon);
			iconDrawable.setBounds(0, 0, icon_size, icon_size);
			backButton.setCompoundDrawables(iconDrawable, null, null, null);
		}
		catch (Exception e)
		{
			Log.error("CertManageView",
					"Load PIC_BT_BACK failed", e);
		}

		// Two invisible weight-1 spacers on either side of the title split the free width evenly,
		// so the title sits midway between Back and Add.
		TextView fakeView = new TextView(context);
		fakeView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT,
				1.0f));
		fakeView.setVisibility(View.INVISIBLE);
		headLayout.addView(fakeView);

		certButton = new TextButton(context, UiStrings.strings.CERT);
		DisplayUtils.applyTextStyle(certButton, false);
		certButton.setClickable(false);
		headLayout.addView(certButton);

		fakeView = new TextView(context);
		fakeView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT,
				1.0f));
		fakeView.setVisibility(View.INVISIBLE);
		headLayout.addView(fakeView);

		addButton = new TextButton(context, UiStrings.strings.ADD);
		addButton.setOnClickListener(this);
		DisplayUtils.applyTextStyle(addButton, false);
		headLayout.addView(addButton);

		// An empty 30 dp spacer above the list; the same height is reused for the gap below the
		// list.
		TextView comboView = new TextView(context);
		int height = DisplayUtils.dpToPx(30);
		comboView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				height));
		clientLayout.addView(comboView);

		LinearLayout inputLayout = new LinearLayout(context);
		inputLayout.setOrientation(VERTICAL);
		inputLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		clientLayout.addView(inputLayout);
		
		certList = new CertListView(this, context);
		certList.setDivider(new ColorDrawable(ThemeColors.BLUE_DEFAULT));
		certList.setDividerHeight(1);
		
		inputLayout.addView(certList);
		certAdapter = new CertManageAdapter(this, context);
		certList.setAdapter(certAdapter);

		certList.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		certList.setOnItemClickListener(new ItemClickListener(this));
		certList.setOnItemLongClickListener(new ItemLongClickListener(this));

		fakeView = new TextView(context);
		fakeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				height));
		clientLayout.addView(fakeView);

		arrowButton = new Button(context);
		arrowButton.setText(UiStrings.strings.CERT_MANAGE);
		DisplayUtils.applyTextStyle(arrowButton, true);
		arrowButton.setOnClickListener(this);
		arrowButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// The pressed state must be added before the empty catch-all, or the pressed color would
		// never show.
		StateListDrawable bkgndDrawable = new StateListDrawable();
		bkgndDrawable.addState(PRESSED_ENABLED_STATE_SET, new ColorBackgroundDrawable(ThemeColors.BLUE_MEDIUM_ALT));
		bkgndDrawable.addState(EMPTY_STATE_SET, new ColorBackgroundDrawable(Color.WHITE));
	
		arrowButton.setBackgroundDrawable(bkgndDrawable);
		try
		{
			Bitmap arrowIcon = DisplayUtils.loadBitmap(context, "es_go32.png");
			Drawable arrowDrawable = new BitmapDrawable(getResources(), arrowIcon);
			arrowDrawable.setBounds(0, 0, icon_size, icon_size);
			arrowButton.setCompoundDrawables(null, null, arrowDrawable, null);
		}
		catch (Exception e)
		{
			Log.error("CertManageView",
					"Load PIC_BT_ARROW failed", e);
		}
		clientLayout.addView(arrowButton);
	}

	public void setCertEventListener(CertEventListener l)
	{
		this.eventListener = l;
	}

	public void clearCerts()
	{
		certAdapter.clearEntries();
	}

	public void addCert(String item, Object value)
	{
		certAdapter.addEntry(item, value);
	}

	public void refresh()
	{
		certAdapter.notifyDataSetChanged();
	}

	public void setSelectedItem(int position)
	{
		certAdapter.setSelectedIndex(position);
	}

	public void onClick(View v)
	{
		// Without a CertEventListener every click here, including Back, does nothing.
		if (eventListener == null)
			return;
		
		if (v == backButton)
			eventListener.dismissAndUnregister();
		else if (v == addButton)
		{
			// Add confirms the adapter's selected entry; if none is selected, a toast asks for a
			// selection and the listener is not called.
			Pair<String, Object> pair = certAdapter.getSelectedEntry();
			if (pair == null)
			{
				Toast.makeText(getContext(), UiStrings.strings.SELECT_CERT, Toast.LENGTH_SHORT).show();
				return;
			}
		
			eventListener.onCertSelected(pair.first, pair.second);
		}
		else if ( v== arrowButton)
		{
			// Import is passed on only when VersionUtils reports a certificate path; a null path
			// shows the no-device toast instead.
			if (VersionUtils.getCertPath() == null)
			{
			    Toast.makeText(getContext(), UiStrings.strings.NO_DEVICE, Toast.LENGTH_SHORT).show();
				return;
			}
			
			eventListener.onImportCert();
		}
	}
	
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		// Only a touch down is checked, and it uses raw screen coordinates, so touchRect must be
		// in screen coordinates too. The event is never consumed here, since both paths return the
		// superclass result.
		int action = e.getAction();
		if (touchRect != null && action == MotionEvent.ACTION_DOWN)
		{
			int xx = (int)e.getRawX();
			int yy = (int)e.getRawY();
			
			// With a rect of (0,100)-(720,200), a tap at (50,300) falls outside and triggers the
			// reset, while a tap at (50,150) leaves the rect set.
			if (!touchRect.contains(xx, yy))
			{
				certAdapter.showDeleteButton(null, -1);
				touchRect = null;
			}
			
			return super.onInterceptTouchEvent(e);
		}
		
		return super.onInterceptTouchEvent(e);
	}
}
