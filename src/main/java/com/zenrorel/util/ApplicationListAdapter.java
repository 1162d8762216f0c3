package com.zenrorel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telrovo.zenrorel.R;
import com.zenrorel.StaticVariable;
import com.zenrorel.data.model.BeanLockApp;

import java.util.ArrayList;

/**
 * Rows of the app list: icon, name and a lock toggle that sets the bean's flag.
 */
public class ApplicationListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<BeanLockApp> beans;
	private final PackageManager packageManager;

	public ApplicationListAdapter(Context context, ArrayList<BeanLockApp> beans, PackageManager packageManager, ArrayList<String> lockedPackages) {
		this.context = context;
		this.beans = beans;
		this.packageManager = packageManager;
		for (BeanLockApp bean : beans) {
			bean.setLocked(lockedPackages.contains(bean.getAppInfo().packageName));
		}
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public BeanLockApp getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_listview_lock, parent, false);
		}
		final BeanLockApp bean = beans.get(position);
		((ImageView) convertView.findViewById(R.id.img_AppLogo)).setImageDrawable(bean.getAppInfo().loadIcon(packageManager));
		((TextView) convertView.findViewById(R.id.txt_AppName)).setText(bean.getAppInfo().loadLabel(packageManager));
		ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggle_Lock_Apps);
		// The listener is cleared first, so showing a recycled row doesn't change its new bean.
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(bean.isLocked());
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				bean.setLocked(isChecked);
				StaticVariable.dataChanged = true;
			}
		});
		return convertView;
	}
}
