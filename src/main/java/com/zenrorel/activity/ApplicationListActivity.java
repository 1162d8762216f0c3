/*
 * Lists the device's launchable apps, minus this app, the settings app and any home launcher,
 * sorted by label and with each one's lock state, and saves changes when the user leaves. onCreate
 * starts LoadAppsTask, which queries the PackageManager off the main thread. Its onPostExecute
 * fills mbean, writes the rows to DB and binds the list adapter. Back and Home both go through
 * leaveActivity, which writes mbean to DB only when StaticVariable.dataChanged is true. finish
 * moves first-run progress from APPLICATIONS to OPTIONS.
 */
package com.zenrorel.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovo.zenrorel.R;
import com.zenrorel.LogMy;
import com.zenrorel.StaticVariable;
import com.zenrorel.data.DB;
import com.zenrorel.data.FirstStartupProgress;
import com.zenrorel.data.PersistentDataManager;
import com.zenrorel.data.model.AppStatusData;
import com.zenrorel.data.model.BeanLockApp;
import com.zenrorel.util.ApplicationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ApplicationListActivity extends ParentBaseActivity {
	/**
	 * One bean per distinct package, in the sorted order of onPostExecute; the same list backs the
	 * adapter and is what saveSettings writes.
	 */
	private ArrayList<BeanLockApp> mbean = new ArrayList<BeanLockApp>();
	private ProgressBar progress_bar;
	private ListView list_Apps_List;
	private DB db;
	/**
	 * Set in onDestroy so that leaveActivity stops touching views once the activity is gone.
	 */
	private boolean isDestroyed;
	/**
	 * Used as a set of package names already in mbean; the values are always empty strings.
	 */
	private HashMap<String, String> addedPackages = new HashMap<String, String>();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDestroyed = false;

		setContentView(R.layout.layout_locks);
		// Reset here so that only changes made on this screen trigger the save in leaveActivity.
		StaticVariable.dataChanged = false;

		final Typeface font = Typeface.createFromAsset(getAssets(), "BradBunR.ttf");
		final TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setTypeface(font);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

		progress_bar.setVisibility(ProgressBar.VISIBLE);
		
		View btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		db = new DB(this);
		list_Apps_List = (ListView) findViewById(R.id.list_Apps_List);
		
		// The progress bar stays visible until onPostExecute hides it on the main thread.
		new LoadAppsTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		mbean.clear();
		LogMy.i("ACTIVITY DESTROYED", "ApplicationListActivity");
		isDestroyed = true;
		super.onDestroy();
	};
	
	@Override
	public void finish(){
		PersistentDataManager dataman = new PersistentDataManager(this);
		// During first-run setup, leaving this screen moves progress from APPLICATIONS to OPTIONS
		// and opens the options screen next.
		if(dataman.isFirstStartupProgress(FirstStartupProgress.APPLICATIONS)){
			dataman.setFirstStartupProgress(FirstStartupProgress.OPTIONS);
			this.startActivity(new Intent(this, OptionsActivity.class));
		}
		super.finish();
	}
	
	private void traceApp(final ApplicationInfo applicationinfo){
		final PackageManager pm = this.getPackageManager();
	}

	private void addApplicationtoHashmap(ApplicationInfo applicationInfo){
		String packageName = applicationInfo.packageName;
		// An app with two launcher activities shows up twice in resolveInfos. The second call
		// finds its key and adds nothing, so mbean holds one bean while appsList gets two rows.
		if (addedPackages.get(packageName)==null) {
			addedPackages.put(packageName, "");

			BeanLockApp bean = new BeanLockApp();
			bean.setAppInfo(applicationInfo);
			mbean.add(bean);
		}
	}

	@Override
	public void onBackPressed() {
		leaveActivity();
		// leaveActivity runs before super, which finishes the activity and so reaches finish().
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		leaveActivity();
		super.onUserLeaveHint();
	}

	@Override
	protected void onRestart() {
		// leaveActivity disabled the back button and showed the progress bar; that state is undone
		// here.
		super.onRestart();
		// Back after Home: the screen was left without closing, so it is given back.
		findViewById(R.id.btn_back).setEnabled(true);
		progress_bar.setVisibility(ProgressBar.GONE);
	}
	
	private void leaveActivity(){
		// Both paths call this, so a save can run from either Back or Home.
		if(!isDestroyed){
			findViewById(R.id.btn_back).setEnabled(false);
			progress_bar.setVisibility(ProgressBar.VISIBLE);
			if(StaticVariable.dataChanged){
				saveSettings();
			}
		}
	}
	
	private void saveSettings(){
		// The DB write is followed by the unsynced flag, so the changed statuses are marked as not
		// yet sent.
		db.updateAppStatus(mbean);
		new PersistentDataManager(this).setUnsyncedAppStatus(true);
		Toast.makeText(ApplicationListActivity.this,
				getResources().getString(R.string.success_save_profile),
				Toast.LENGTH_SHORT).show();
	}
	
	private class LoadAppsTask extends AsyncTask<Void, Void, List<ResolveInfo>>{
		
        private PackageManager packageManager;
		
		@Override
		protected List<ResolveInfo> doInBackground(Void... params) {
			// Kept in a field so that onPostExecute can load labels with it; it is cleared there
			// afterwards.
			packageManager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
			Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// Activities that answer the HOME intent give the launcher packages that
			// mustRemovePackage filters out.
			List<ResolveInfo> filterResolveInfos = packageManager.queryIntentActivities(homeIntent, 0);
			for (Iterator<ResolveInfo> iterator = resolveInfos.iterator();iterator.hasNext();) {
				ResolveInfo resolveInfo = iterator.next();
				if (mustRemovePackage(resolveInfo, filterResolveInfos)) {
					iterator.remove();
				}
			}
			// DisplayNameComparator orders entries by their loaded labels.
			Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
            return resolveInfos;
        }

        // drops this app, the settings app and any home launcher from the list
        private boolean mustRemovePackage(final ResolveInfo resolveInfo, final List<ResolveInfo> launcherResolveInfos) {
			// This app and the settings app are matched case-insensitively, while launcher
			// packages need an exact match.
			if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(getApplicationContext().getPackageName())
					|| resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.settings")) {
				return true;
			}
			Iterator<ResolveInfo> iterator = launcherResolveInfos.iterator();
			ResolveInfo info;
			// Returns true at the first home entry with the same package, and false once the list
			// runs out, including when it is empty.
			do {
				if (!iterator.hasNext()) {
					return false;
				}
				info = iterator.next();
			} while (!resolveInfo.activityInfo.packageName.equals(info.activityInfo.packageName));
			return true;
		}
        
        @Override
		protected void onPostExecute(List<ResolveInfo> resolveInfos) {
        	// Read before repopulateAppsList so that every new row gets the lock state currently
        	// in DB.
        	ArrayList<String> lockedPackagesList = db.getLockedAppsList();
        	
			ArrayList<AppStatusData> appsList = new ArrayList<AppStatusData>();
			for (ResolveInfo info : resolveInfos) {
				ApplicationInfo applicationinfo = info.activityInfo.applicationInfo;
				addApplicationtoHashmap(applicationinfo);
				AppStatusData appStatus = new AppStatusData();
				
				appStatus.setPackageName(applicationinfo.packageName);
				appStatus.setAppName(info.activityInfo.loadLabel(packageManager).toString());
				appStatus.setLocked(lockedPackagesList.contains(appStatus.getPackageName()));
				
				appsList.add(appStatus);
			}
			
            db.repopulateAppsList(appsList);
            
            // The adapter gets the deduplicated mbean and the locked package names.
            ApplicationListAdapter mAppListAdapter = new ApplicationListAdapter(ApplicationListActivity.this, mbean, getPackageManager(), lockedPackagesList);
    		list_Apps_List.setAdapter(mAppListAdapter);
    		
            progress_bar.setVisibility(ProgressBar.GONE);
            
            packageManager = null;
		}
    }

}
