/*
 * Keeps weak references to live activities in creation order, plus the one most recently resumed,
 * so screens can be found without being kept alive. The lifecycle callbacks fill and prune that
 * list. dispatchToCampaign searches it to reuse or launch a campaign screen. Resume and destroy
 * events are also passed to RouteRuntime's resumePending and cancelPending, under
 * RouteRuntime.instanceLock, whenever an instance exists. The methods that change state
 * synchronize on the tracker, so a search never sees the list change halfway through.
 */
package activity

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.model.ModelEntry
import app.update.DispatchTask
import java.lang.ref.WeakReference

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    @JvmField
    var currentActivity: WeakReference<Activity?>? = null
    @JvmField
    val activities = ArrayList<WeakReference<Activity?>>()

    // Returns 3 when a campaign screen for the same campaign in the same task was reused, 2 when a new one was launched.
    @Synchronized
    fun dispatchToCampaign(sourceActivity: Activity, campaignData: ModelEntry, internet: RouteSource): Int {
        val iterator = activities.iterator()
        // Drops cleared references first, so the index found below and the closing loop walk the
        // same live entries.
        while (iterator.hasNext()) { if (iterator.next().get() == null) iterator.remove() }

        var foundIndex = -1
        var foundCampaignActivity: LumaQCampaignActivity? = null
        // Scans oldest first and stops at the first match, so the earliest screen in the task
        // showing this campaign name wins.
        for (i in activities.indices) {
            val act = activities[i].get()
            if (act is LumaQCampaignActivity && act.taskId == sourceActivity.taskId) {
                val campaignActData = act.campaignData
                val actCampaignId: String = if (campaignActData != null) campaignActData.name else ""

                if (campaignData.name == actCampaignId) {
                    foundIndex = i
                    foundCampaignActivity = act
                    break
                }
            }
        }

        if (foundCampaignActivity != null) {
            val actCampaignData = foundCampaignActivity.campaignData
            // Hands the new campaign data to the reused screen through DispatchTask on that
            // screen's UI thread.
            if (actCampaignData != null && campaignData.name == actCampaignData.name) foundCampaignActivity.runOnUiThread(DispatchTask(foundCampaignActivity, campaignData, 8))
            // Walks from the newest entry back to just after the match and finishes every one in
            // the same task. For example, with [A, Campaign, B, C] and the match at index 1, C and
            // then B are finished, leaving the reused screen on top.
            for (i in activities.size - 1 downTo foundIndex + 1) {
                val toClose = activities[i].get()
                if (toClose != null && toClose != foundCampaignActivity && toClose.taskId == sourceActivity.taskId) toClose.finish()
            }
            return 3
        } else {
            LumaQCampaignActivity.launch(sourceActivity, campaignData, internet)
            return 2
        }
    }

    @Synchronized
    fun getCurrentActivity(): Activity? { return currentActivity?.get() }

    @Synchronized override fun onActivityResumed(activity: Activity) {
        // Replaced on every resume, so it always refers to the last activity resumed.
        currentActivity = WeakReference(activity)
        synchronized(RouteRuntime.instanceLock) { RouteRuntime.instance?.resumePending(activity) }
    }

    @Synchronized override fun onActivityDestroyed(activity: Activity) {
        val iterator = activities.iterator()
        // Removes the destroyed activity and any references that the garbage collector has already
        // cleared.
        while (iterator.hasNext()) { val act = iterator.next().get(); if (act == null || act == activity) iterator.remove() }
        // Clears the current activity only if it is this one, so a newer resumed activity stays
        // current.
        if (getCurrentActivity() == activity) currentActivity = null
        synchronized(RouteRuntime.instanceLock) { RouteRuntime.instance?.cancelPending(activity) }
    }

    @Synchronized override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Appending keeps creation order, which dispatchToCampaign relies on to tell which screens
        // are newer than the match.
        activities.add(WeakReference(activity))
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
