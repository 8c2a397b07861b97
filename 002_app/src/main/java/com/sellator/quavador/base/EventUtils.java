/*
 * Reads app usage data from UsageStatsManager for a window given as begin and end times in
 * milliseconds. One method returns the raw event stream, filtered to foreground and background
 * moves. The other returns per-package aggregated stats, filtered to packages that were in the
 * foreground for some time. Each call builds and returns a new list, which is empty when nothing
 * matches.
 */
package com.sellator.quavador.base;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Map;

public class EventUtils {

    public static final String TAG = "EventUtils";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ArrayList<UsageEvents.Event> getEventList(Context context, long begin, long end) {
        ArrayList<UsageEvents.Event> eventList = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

        UsageEvents usageEvents = usageStatsManager.queryEvents(begin, end);

        while(usageEvents.hasNextEvent()) {
            // A new Event is made on each pass because getNextEvent fills in the object it is
            // given; reusing one object would leave every list entry pointing to the same last
            // event.
            UsageEvents.Event event = new UsageEvents.Event();
            usageEvents.getNextEvent(event);
            // Only foreground and background transitions are kept, so the list can be paired into
            // sessions; all other event types are skipped.
            if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND
                    && event.getEventType() != UsageEvents.Event.MOVE_TO_BACKGROUND) continue;
            eventList.add(event);
        }
        return eventList;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ArrayList<UsageStats> getUsageList(Context context, long begin, long end) {
        ArrayList<UsageStats> list = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);

        // The result is one aggregated UsageStats per package name for the whole window.
        Map<String, UsageStats> statsMap = usageStatsManager.queryAndAggregateUsageStats(begin, end);

        for (Map.Entry<String, UsageStats> item : statsMap.entrySet()) {
            UsageStats stats = item.getValue();
            // Packages with zero foreground time in the window are dropped, so only apps that were
            // actually shown are returned.
            if (stats.getTotalTimeInForeground() > 0) {
                list.add(stats);
            }
        }
        return list;
    }
}
