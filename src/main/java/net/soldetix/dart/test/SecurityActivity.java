package net.soldetix.dart.test;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.soldetix.dart.ActionHandler;
import net.soldetix.dart.BaseActivity;
import net.soldetix.dart.R;
import net.soldetix.dart.server.SpoolerService;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

public class SecurityActivity extends BaseActivity {

	// --------------------------------------------------------------------------------------------
	// Static Variables
	// --------------------------------------------------------------------------------------------

	private static final String TAG = "SecurityActivity";

	// --------------------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------------------

	public static final String EXTRA_NEXT = "net.soldetix.dart.test.seurityactivity.extra.NEXT";
	/**
	 * Filled from a string resource in onCreate. It is both the title of the suspect group and a
	 * pseudo permission name that reloadAppList attaches to flagged packages, so drawTable can
	 * look that group up like any real permission.
	 */
	private static String SUSPECTAPP_HEADER = "";

	// --------------------------------------------------------------------------------------------
	// Instance Variables
	// --------------------------------------------------------------------------------------------

	private PackageManager packageManager = null;
	/**
	 * Maps a permission name to the installed packages that request it. The map is cleared and
	 * rebuilt on every reloadAppList.
	 */
	private HashMap<String, List<PackageRef>> permissionMap = new HashMap<String, List<PackageRef>>();
	/**
	 * Package the user last asked to uninstall. It is kept until a reload no longer finds that
	 * package.
	 */
	private String checkRemove = null;
	private TextView textNoSuspectApp = null;
	/**
	 * Number of groups drawn in the current drawTable pass. It decides whether the "no suspect
	 * apps" text stays visible.
	 */
	private int groupCount = 0;
	/**
	 * Lines of applist.txt, or null when the file is missing or blank.
	 */
	private String[] suspectApps = null;
	TableLayout tableLayout = null;
	private String next = null;

	// --------------------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------------------

	private boolean isSuspectApp(String packageName) {
		// Matching is by substring: an entry "foo" flags every package whose name contains "foo".
		// A line that is blank after trimming matches nothing. Each match is reported as activity
		// 601 on every reload.
		if (suspectApps != null) {
			for (int i = 0; i < suspectApps.length; i++) {
				String app = suspectApps[i].trim();
				if (!app.isEmpty() && packageName.contains(app)) {
					SpoolerService.sendActivity(SecurityActivity.this, SpoolerService.ACTIVITY_APP_SEC, String.format("Flagged suspect app: %s", packageName));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds permissionMap from the installed packages and, if an uninstall was requested,
	 * reports whether it happened. This runs on every onStart, which includes coming back from the
	 * uninstall screen.
	 */
	private void reloadAppList() {

		// Stays true unless the package in checkRemove is still found below, so true at the end
		// means it is gone. Only packages that reach the permission-list step are checked.
		boolean removed = true;

		// clear package lists
		permissionMap.clear();

		List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (int i = 0, packagesSize = packages.size(); i < packagesSize; i++) {
			PackageInfo packageInfo = packages.get(i);
			String[] permissions = packageInfo.requestedPermissions;

			// setup package reference info
			String packageName = packageInfo.packageName;
			String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();

			// check if the application has been flagged as suspect
			if (isSuspectApp(packageName)) {

				// if app is listed in suspect apps, attach an extra permission to the array list
				// including system apps and user apps that don't request permissions
				if (permissions == null) {
					// A flagged package that requests no permissions gets the pseudo permission
					// alone, so it still shows up.
					permissions = new String[] { SUSPECTAPP_HEADER };
				} else {
					List<String> permissionArrayList = new ArrayList<String>(Arrays.asList(permissions));
					permissionArrayList.add(SUSPECTAPP_HEADER);
					permissions = permissionArrayList.toArray(new String[permissionArrayList.size()]);
				}
			} else {
				// skip system applications that aren't flagged as suspect
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
					continue;
			}

			// Unflagged packages that request no permissions stop here and appear in no group.
			if (permissions != null) {

				// setup package reference info
				Drawable appIcon = null;
				try {
					// Loads the other package's resources to get its icon. If the package or its
					// icon can't be found, the icon stays null and the row is drawn as text only.
					Context packageContext = createPackageContext(packageName, CONTEXT_IGNORE_SECURITY);
					// On API 15 and up, the extra-high density icon is used so it stays sharp at
					// 48dp.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						appIcon = packageContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XHIGH);
					} else {
						appIcon = packageContext.getResources().getDrawable(packageInfo.applicationInfo.icon);
					}
				} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
					SkyLog.e(TAG, "EXCEPTION: ", e);
				}

				// check if the package was successfully removed
				if (checkRemove != null) {
					if (checkRemove.equals(packageName))
						removed = false;
				}

				// create a list of permissions for this package
				for (int j = 0; j < permissions.length; j++) {
					List<PackageRef> packageList;
					String permissionName = permissions[j];

					// setup the package and permission mapping
					if (permissionMap.get(permissionName) == null) {
						packageList = new ArrayList<PackageRef>();
						packageList.add(new PackageRef(appName, packageName, appIcon));
						permissionMap.put(permissionName, packageList);
					} else {
						packageList = permissionMap.get(permissionName);
						packageList.add(new PackageRef(appName, packageName, appIcon));
					}
				}
			}
		}

		// log to server that we removed this application
		if (checkRemove != null) {
			// The deletion is reported only once the package is missing. Otherwise checkRemove is
			// kept and checked again on the next reload.
			if (removed) {
				SpoolerService.sendActivity(SecurityActivity.this, SpoolerService.ACTIVITY_APP_ASSISTEDFIX, String.format("Package Deleted: %s", checkRemove));
				checkRemove = null;
			}
		}
	}

	/**
	 * Draws one group: a header row, then one clickable row per distinct package that holds any of
	 * the ';'-separated permissions. A group with no packages draws nothing.
	 */
	protected void drawPermissionList(String title, String permissionString) {
		HashMap<String, PackageRef> packageHash = new HashMap<String, PackageRef>();
		TextView textView = null;
		ImageView imageView = null;

		for (String permissionName : permissionString.split(";")) {
			List<PackageRef> permissionList = permissionMap.get(permissionName);
			if (permissionList != null) {
				for (PackageRef packageRef : permissionList) {
					// A package holding several permissions of the group is listed once.
					if (packageHash.get(packageRef.packageName) == null) {
						packageHash.put(packageRef.packageName, packageRef);
					}
				}
			}
		}

		// if list is empty, just return
		if (packageHash.size() == 0)
			return;
		// This is counted before this app is skipped below, so a group holding only this app still
		// draws its header and hides the empty text.
		groupCount++;

		TableRow tableRow = new TableRow(this);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableRowParams.bottomMargin = 36;
		// The suspect group, recognised by its title, gets the red header.
		TextView inflatedHeader = SUSPECTAPP_HEADER.equals(title) ? (TextView) getLayoutInflater().inflate(R.layout.header_template_red, null) : (TextView) getLayoutInflater().inflate(R.layout.header_template, null);
		tableRow.setLayoutParams(tableRowParams);
		inflatedHeader.setText(title);
		tableRow.addView(inflatedHeader);
		tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

		TableRow.LayoutParams imageViewParams;
		imageViewParams = new TableRow.LayoutParams();
		// Converts 48dp to pixels for the current screen, e.g. 96 px at density 2.0. The same
		// params object is shared by every icon.
		imageViewParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		imageViewParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		// Iteration follows the HashMap, so row order within a group is not stable.
		for (Map.Entry<String, PackageRef> entry : packageHash.entrySet()) {
			PackageRef packageRef = entry.getValue();
			String packageText;
			LinearLayout packageLayout;

			// skip ourselves
			if (packageRef.packageName.equals(getPackageName()))
				continue;

			// add the package photo and text and a click handler so the user can remove this package
			packageText = String.format("<b>%s</b><br/>%s", packageRef.appName, packageRef.packageName);
			// draw entry
			tableRow = new TableRow(this);
			packageLayout = new LinearLayout(this); // Hold the package icon and text in a horizontal linear layout
			packageLayout.setOrientation(LinearLayout.HORIZONTAL);
			if (packageRef.appIcon != null) {
				// Create the Image View
				imageView = new ImageView(this);
				imageView.setPadding(0, 0, 36, 0);
				imageView.setLayoutParams(imageViewParams);
				imageView.setImageDrawable(packageRef.appIcon);
				packageLayout.addView(imageView);
			}
			// Create the Text View
			textView = new TextView(this);
			LinearLayout.LayoutParams textlayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			textlayout.gravity = Gravity.CENTER_VERTICAL;
			textView.setLayoutParams(textlayout);
			textView.setText(Html.fromHtml(packageText));
			packageLayout.addView(textView);
			// Add a click handler
			packageLayout.setTag(packageRef);
			packageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PackageRef packageRef = (PackageRef) v.getTag();
					Intent intent = null;
					// Remembers the target so the next reloadAppList can tell whether it was
					// removed. Returning from the uninstall screen triggers onStart, which runs
					// that check.
					checkRemove = packageRef.packageName;
					intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageRef.packageName, null));
					startActivityForResult(intent, 0);

				}
			});

			tableRow.addView(packageLayout);
			tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Clears and redraws everything, since onStart calls this each time. Groups are drawn in the
	 * order below, suspect apps first, and one package can appear under several groups.
	 */
	protected void drawTable() {
		tableLayout.removeAllViews();
		groupCount = 0;
		/**
		 * Set the default text showing no applications
		 */
		textNoSuspectApp.setVisibility(View.VISIBLE);
		drawPermissionList(SUSPECTAPP_HEADER, SUSPECTAPP_HEADER);
		drawPermissionList("Account Access", "android.permission.ACCOUNT_MANAGER;android.permission.AUTHENTICATE_ACCOUNTS;android.permission.GET_ACCOUNTS;android.permission.MANAGE_ACCOUNTS;android.permission.USE_CREDENTIALS");
		drawPermissionList("Read Sensitive Log Data", "android.permission.READ_CALL_LOG;android.permission.READ_LOGS");
		drawPermissionList("Read Contacts", "android.permission.READ_CONTACTS");
		drawPermissionList("Write Secure Settings", "android.permission.WRITE_SECURE_SETTINGS");
		drawPermissionList("Access Camera", "android.permission.CAMERA");
		drawPermissionList("Access SMS", "android.permission.READ_SMS;android.permission.RECEIVE_SMS;android.permission.SEND_SMS");
		drawPermissionList("Process Outgoing Calls", "android.permission.PROCESS_OUTGOING_CALLS");
		drawPermissionList("Read Social Stream", "android.permission.READ_SOCIAL_STREAM");
		if (groupCount > 0)
			textNoSuspectApp.setVisibility(View.GONE);

	}

	// --------------------------------------------------------------------------------------------
	// Event Handlers
	// --------------------------------------------------------------------------------------------

	public void onClickNext(View aView) {
		// next is set only when the activity was started with EXTRA_NEXT. Otherwise Next does
		// nothing.
		if (next != null) {
			SkyLog.e(TAG, "next=%s", next);
			ActionHandler.handleAction(this, "Next", next);
		}
	}

	public void onClickPrevious(View aView) {
		finish();
	}

	// --------------------------------------------------------------------------------------------
	// Activity Overrides
	// --------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_security);

		/**
		 * Get the package manager
		 */
		packageManager = getPackageManager();
		// Must be set before onStart runs reloadAppList, which tags packages with this value.
		SUSPECTAPP_HEADER = getString(R.string.suspect_app_header);

		/**
		 * Set the table layout
		 */
		tableLayout = (TableLayout) findViewById(R.id.table_security);

		/**
		 * Show no applications text
		 */
		textNoSuspectApp = (TextView) findViewById(R.id.text_no_suspect_app);

		/**
		 * Load the list of suspect applications
		 */
		String appList = Util.readAllPlainText(new File(getCacheDir() + "/applist.txt"));
		// Entries are trimmed in isSuspectApp, so a trailing '\r' from CRLF lines does not break
		// matching.
		if (appList != null && !appList.trim().isEmpty())
			suspectApps = appList.split("\n");

		next = getIntent().getStringExtra(SecurityActivity.EXTRA_NEXT);
		if (next != null) {
			// The wizard bar appears only when a next step was passed in.
			RelativeLayout wizardBar = (RelativeLayout) findViewById(R.id.wizardBar);
			wizardBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		/**
		 * Load the local application list
		 */
		reloadAppList();

		/**
		 * Draw applications that are installed to the user
		 */
		drawTable();
	}

	// --------------------------------------------------------------------------------------------
	// Helper Classes
	// --------------------------------------------------------------------------------------------

	private class PackageRef {
		/**
		 * One package shown in a group row. It is also stored as the row's click tag.
		 */
		public String appName = null;
		public String packageName = null;
		public Drawable appIcon = null;

		public PackageRef(String aAppName, String aPackageName, Drawable aAppIcon) {
			this.appName = aAppName;
			this.packageName = aPackageName;
			this.appIcon = aAppIcon;
		}

	}

}
