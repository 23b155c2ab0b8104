/*
 * Replays requests queued in the PendingRequest table when JobScheduler runs this job. onStartJob
 * loads every stored request and hands each rename to updateThingName or updateComponentName.
 * These send it through IaceApi and count it in pendingCount, and each callback calls requestDone,
 * so the last one ends the job with jobFinished. A request is deleted when it succeeds, cannot be
 * parsed or has an unknown type, while a failed send keeps it stored and asks the app to schedule
 * the job again.
 */
package com.galvoza.base.services.cloud;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;

import app.rallelor.api.IaceApi;

import pending.store.PendingRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundJobService extends JobService {

    private AppDatabase database;
    /**
     * Set only after every send has been started, so requestDone cannot end the job while
     * onStartJob is still queuing requests.
     */
    private boolean jobRunning = false;
    private JobParameters jobParams;
    /**
     * Number of sends still waiting for a callback; reset at each job start.
     */
    private int pendingCount = 0;

    private void requestDone() {
        // Uses <= so that a count falling below zero still ends the job. Passing false tells the
        // scheduler not to retry, because failed sends reschedule through IACEApp instead.
        if (--pendingCount <= 0 && jobRunning) {
            jobRunning = false;
            jobFinished(jobParams, false);
        }
    }

    void processPendingRequests() {
        List<PendingRequest> pendingRequests = database.getPendingRequestDao().getAll();
        // With nothing queued no send starts, so pendingCount stays 0 and onStartJob reports the
        // job as already done.
        if (pendingRequests == null || pendingRequests.isEmpty())
            return;

        for (PendingRequest request : pendingRequests) {

            // Request names match in any letter case.
            if (request.getRequestName().equalsIgnoreCase("update_thing_name")) {
                updateThingName(request);
            } else if (request.getRequestName().equalsIgnoreCase("update_component_name")) {
                updateComponentName(request);
            } else {
                Log.e("BackGroundJobService", "Request type not supported");
                database.getPendingRequestDao().delete(request);
            }
        }
    }


    void updateComponentName(PendingRequest request) {
        String userId;
        String thingId;
        String componentId;
        String name;
        try {
            // All four keys are required, and getString throws on any missing one. The request is
            // then deleted, since it could never be sent.
            JSONObject payload = new JSONObject(request.getRequestData());
            userId = payload.getString("sessionId");
            thingId = payload.getString("udid");
            componentId = payload.getString("component");
            name = payload.getString("name");
        } catch (JSONException ex) {
            Log.e("BackGroundJobService", ex.toString());
            database.getPendingRequestDao().delete(request);
            return;
        }

        // On failure the request stays stored and the job is scheduled again
        pendingCount++;
        // The component rename goes through IaceApi.updateThingName, with the component id as the
        // third argument.
        IaceApi.updateThingName(userId, thingId, componentId, name,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        database.getPendingRequestDao().delete(request);
                        requestDone();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("BackGroundJobService", error.toString());
                        // The request stays stored for the rescheduled run, and requestDone still
                        // counts this send as finished.
                        IACEApp.getInstance().scheduleJob();
                        requestDone();
                    }
                });
    }

    void updateThingName(PendingRequest request) {

        String userId;
        String thingId;
        String name;
        try {
            JSONObject payload = new JSONObject(request.getRequestData());
            userId = payload.getString("sessionId");
            thingId = payload.getString("udid");
            name = payload.getString("name");
        } catch (JSONException ex) {
            Log.e("BackGroundJobService", ex.toString());
            database.getPendingRequestDao().delete(request);
            return;
        }

        pendingCount++;
        // Same flow as updateComponentName without the component key, sent with
        // IaceApi.renameThing.
        IaceApi.renameThing(userId, thingId, name,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        database.getPendingRequestDao().delete(request);
                        requestDone();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w("BackGroundJobService", error.toString());
                        IACEApp.getInstance().scheduleJob();
                        requestDone();
                    }
                });
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("BackGroundJobService", "Job Started");
        // jobFinished is called once the last request in flight completes.
        database = AppDatabase.getInstance(this);
        jobParams = params;
        pendingCount = 0;
        processPendingRequests();

        // Returning true keeps the job alive after this method returns, until requestDone calls
        // jobFinished; false ends it at once when no send was started.
        jobRunning = pendingCount > 0;
        return jobRunning;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("BackGroundJobService", "Job Cancelled");
        // Returning true asks JobScheduler to reschedule when the system stops the job early, and
        // requests still stored are sent on that later run.
        return true;
    }

}
