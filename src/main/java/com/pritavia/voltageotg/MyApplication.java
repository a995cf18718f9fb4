/*
 * Tracks open activities in a static list: activities add and remove themselves, and exit finishes
 * each one still listed and then empties the list.
 */
package com.pritavia.voltageotg;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so that exit can close them all.
 */
public class MyApplication extends Application {
	/**
	 * Static, so the list is shared across the process and outlives any single activity.
	 */
	private static List<Activity> activityList = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static void deleteActivity(Activity activity) {
		activityList.remove(activity);
	}

	public static void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
