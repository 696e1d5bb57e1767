package ru.belbevio.homecounters.database.analytics;

import androidx.room.RoomDatabase;

import analyticsdao.AnalyticEventDao;

/**
 * Database interface to represent sqlite database which provides analytics information.
 */
public abstract class AnalyticDB extends RoomDatabase {

    /**
     * Returns the single DAO for the AnalyticEvents table; the implementation builds it once and
     * reuses it.
     */
    public abstract AnalyticEventDao analyticDao();

}
