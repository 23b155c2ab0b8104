/*
 * Provides one process-wide Room database that exposes the app's DAOs, including the pending
 * request queue that BackgroundJobService reads.
 */
package com.galvoza.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.db.dao.BridgeDao;
import app.db.dao.MeshDao;
import app.db.dao.ThingGroupDao;
import app.db.dao.ThingStateDao;
import app.db.dao.UserMeshDao;
import app.db.dao.UserRoutineDao;
import app.db.dao.UserThingDao;

import pending.store.PendingRequestDao;

public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract MeshDao meshConfigDao();

    public abstract UserMeshDao groupThingDao();

    public abstract ThingGroupDao groupDao();

    public abstract BridgeDao roomDao();

    public abstract UserRoutineDao automationDao();

    public abstract ThingStateDao deviceStateDao();

    public abstract UserThingDao thingDao();

    public abstract PendingRequestDao getPendingRequestDao();

    /**
     * synchronized keeps two threads from each building an instance. The application context is
     * used so that the singleton does not hold on to a caller's activity.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        // Dots become underscores, so the file is named com_galvoza_bratelor.
        String databaseName = "com.galvoza.bratelor";
        if (instance == null) {
            // fallbackToDestructiveMigration drops and recreates the tables when the schema
            // version changes without a migration, losing stored data such as queued requests.
            // allowMainThreadQueries lets callers such as onStartJob query on the main thread.
            instance = Room.databaseBuilder(context.getApplicationContext(),
                                            AppDatabase.class,
                                            databaseName.replaceAll("\\.", "_"))
                                            .fallbackToDestructiveMigration()
                                            .allowMainThreadQueries()
                                            .build();
        }
        return instance;
    }
}
