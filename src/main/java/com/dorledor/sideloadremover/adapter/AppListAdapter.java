/*
 * Binds a list of AppInfo entries to rows that each show an app's icon, its label and a checkbox
 * marking it whitelisted. Each getView call reuses a recycled row through the ViewHolder stored in
 * its tag, fills it from the item at that position and attaches new listeners, so a tap acts on
 * the row's current item. A tap on the checkbox or anywhere on the row flips the state in both the
 * AppInfo object and the AppDatabase entry keyed by the app's label.
 */
package com.dorledor.sideloadremover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.refactor.library.SmoothCheckBox;

import com.dorledor.sideloadremover.R;
import com.dorledor.sideloadremover.database.AppDatabase;
import com.dorledor.sideloadremover.model.AppInfo;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	List<AppInfo> items;
	AppDatabase store;

	public AppListAdapter(Context context, List<AppInfo> items) {
		this.context = context;
		this.items = items;
		// The database is opened once per adapter and written on every toggle. The list is kept as
		// given, so setWhiteListed changes are visible to whoever owns it.
		this.store = new AppDatabase(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the four row views so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder {
		SmoothCheckBox checkBox;
		TextView appName;
		ImageView icon;
		LinearLayout layout;

		public ViewHolder(View view) {
			checkBox = view.findViewById(R.id.chk_appname);
			appName = view.findViewById(R.id.txt_appname);
			icon = view.findViewById(R.id.iv_appicon);
			layout = view.findViewById(R.id.layout_app);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.apps_row, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppInfo mItem = (AppInfo) getItem(position);
		if (mItem.getIcon() != null) {
			holder.icon.setImageDrawable(mItem.getIcon());
		}
		holder.appName.setText(mItem.getLabel());

		// A null whitelist flag counts as unchecked. Setting the state here also clears whatever a
		// recycled row showed before.
		if (mItem.getWhiteListed() != null) {
			holder.checkBox.setChecked(mItem.getWhiteListed());
		} else {
			holder.checkBox.setChecked(false);
		}

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(false, true);
					store.updateChecked(((AppInfo) getItem(position)).getLabel(), 0);
					((AppInfo) getItem(position)).setWhiteListed(false);
				} else {
					holder.checkBox.setChecked(true, true);
					store.updateChecked(((AppInfo) getItem(position)).getLabel(), 1);
					((AppInfo) getItem(position)).setWhiteListed(true);
				}
			}
		});

		// Does the same toggle as the checkbox listener, so a tap anywhere on the row flips the
		// whitelist. 1 is stored for whitelisted and 0 for not.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(false, true);
					((AppInfo) getItem(position)).setWhiteListed(false);
					store.updateChecked(((AppInfo) getItem(position)).getLabel(), 0);
				} else {
					holder.checkBox.setChecked(true, true);
					((AppInfo) getItem(position)).setWhiteListed(true);
					store.updateChecked(((AppInfo) getItem(position)).getLabel(), 1);
				}
			}
		});

		return convertView;
	}
}
