/*
 * Lists the installed themes with a built-in default entry first, and adds a footer button that
 * opens a store search. Each row shows the theme's label, its description and an icon. Tapping a
 * row passes the chosen theme to the application's shared ThemeManager, or null for the default
 * entry, and then closes the activity. The adapter reads the same list that ThemeManager.query()
 * returned, after the default entry has been inserted at index 0.
 */
package com.draritix.keeworld;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ThemeManager.ThemeInfo;

import java.util.List;

public class ThemeSelectorActivity extends ListActivity implements OnItemClickListener {
	
	KeeworldApplication mApp;
	ThemeManager themeManager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (KeeworldApplication)getApplication();
		themeManager = mApp.getThemeManager();
		
		ListView lv = getListView();
		
		Button getMoreThemesButton = new Button(this);
		getMoreThemesButton.setText(R.string.get_more_themes);
		getMoreThemesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a store search. If no activity handles the market scheme, the tap does
				// nothing.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("market://search?q=keeworld theme"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		// The footer is not an item of the adapter, so positions passed to onItemClick still match
		// indexes in the themes list.
		lv.addFooterView(getMoreThemesButton);
				
		List<ThemeInfo> themes = themeManager.query();
		
		// The default entry has a null package name, so getView shows the bundled icon for it.
		// onItemClick also turns position 0 into a null theme.
		themes.add(0, new ThemeInfo(null, null, 0, getText(R.string.theme_default_label), getText(R.string.theme_default_description)));
		
		ThemeAdapter adapter = new ThemeAdapter(this, themes);
		setListAdapter(adapter);
		
		lv.setOnItemClickListener(this);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions index the list built in onCreate. For example, if query() returns [A, B], the
		// list becomes [default, A, B], and tapping position 2 selects B.
		ThemeInfo info = position == 0 ? null : (ThemeInfo)getListAdapter().getItem(position);
		themeManager.setTheme(info);
		finish();
	}



	/**
	 * Wraps the caller's list without copying it. Item ids are simply the positions.
	 */
	private static class ThemeAdapter extends BaseAdapter {
		private LayoutInflater inflator;
		private List<ThemeInfo> themes;
		private PackageManager packageManager;
				
		public ThemeAdapter(Context context, List<ThemeInfo> themes) {
			inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.themes = themes;
			packageManager = context.getPackageManager();
		}
		

		@Override
		public int getCount() {
			return themes.size();
		}

		@Override
		public Object getItem(int position) {
			return themes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View v;
			if(convertView != null) {
				v = convertView;
			}
			else {
				// A recycled row keeps the icon drawn for its last theme until it is set below; a
				// failed icon lookup sets the default activity icon.
				v = inflator.inflate(R.layout.two_line_icon_list_item, null);
			}
			
			ThemeInfo theme = (ThemeInfo)getItem(position);
			
			((TextView)v.findViewById(android.R.id.text1)).setText(theme.label);
			((TextView)v.findViewById(android.R.id.text2)).setText(theme.description);
			
			// A null package name marks the built-in default entry. Any other entry uses the icon
			// of the activity named by packageName and name, and falls back to the platform's
			// default activity icon if that component is not found.
			if(theme.packageName == null) {
				((ImageView)v.findViewById(R.id.icon)).setImageResource(R.drawable.icon);
			}
			else {
				try {
					((ImageView)v.findViewById(R.id.icon)).setImageDrawable(
							packageManager.getActivityIcon(new ComponentName(theme.packageName, theme.name)));
				}
				catch(NameNotFoundException e) {
					((ImageView)v.findViewById(R.id.icon)).setImageDrawable(packageManager.getDefaultActivityIcon());
				}
			}
			
			return v;
		}
		
		
	}
}
