/*
 * Sets up Google Analytics in the application's onCreate and keeps the GoogleAnalytics instance
 * and a tracker in static fields, which the getters return and the setters replace.
 */
package com.galtelix.rakshit.showeralarm;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Analytics extends Application{

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	public static GoogleAnalytics getAnalytics(){
		return analytics;
	}

	public static void setAnalytics(GoogleAnalytics analyticsIn){
		analytics = analyticsIn;
	}
	
	
	//////TRACKER IN OUT
	public static Tracker getTracker(){
		return tracker;
	}
	
	public static void setTracker(Tracker trackerIn){
		tracker = trackerIn;
	}
	
	@Override
	public void onCreate(){
		
	  analytics = GoogleAnalytics.getInstance(this);
	  // Queued hits are sent every 1800 seconds, and the tracker then reports uncaught exceptions
	  // and each activity start on its own.
	  analytics.setLocalDispatchPeriod(1800);
	  tracker = analytics.newTracker("UA-00000000-0"); // Replace with actual tracker id
	  tracker.enableExceptionReporting(true);
	  tracker.enableAdvertisingIdCollection(true);
	  tracker.enableAutoActivityTracking(true);
}
	
}
