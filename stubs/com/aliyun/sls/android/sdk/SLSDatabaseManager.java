// Stand-in for Aliyun SLS SDK's SLSDatabaseManager: keeps the queued log and track records in process.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SLSDatabaseManager {
    private static final SLSDatabaseManager INSTANCE = new SLSDatabaseManager();
    private final List<LogEntity> records = new ArrayList<>();
    private final List<TrackEntity> tracks = new ArrayList<>();

    public static SLSDatabaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * The body is empty here, whereas the SDK opens its SQLite store at this point, so these
     * records last only as long as the process.
     */
    public void setupDB(Context context) {
    }

    public synchronized void insertRecordIntoDB(LogEntity entity) {
        records.add(entity);
    }

    public synchronized List<LogEntity> queryRecordFromDB() {
        return new ArrayList<>(records);
    }

    public synchronized void deleteRecordFromDB(LogEntity entity) {
        records.remove(entity);
    }

    public synchronized void insertTrackRecordIntoDB(TrackEntity entity) {
        tracks.add(entity);
    }

    public synchronized List<TrackEntity> queryTrackRecordFromDB() {
        return new ArrayList<>(tracks);
    }

    public synchronized void deleteTrackRecordFromDB(TrackEntity entity) {
        tracks.remove(entity);
    }
}
