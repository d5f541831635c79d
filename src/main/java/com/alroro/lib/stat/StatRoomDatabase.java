/*
 * Room database holding the conns table, opened as one process-wide instance stored in the file
 * stat_cache_db. getInstance builds it on first use, chaining three migrations from version 1 up
 * to 4. getConnDao hands out the DAO. Main-thread queries are allowed, so DAO methods may be
 * called from the UI thread.
 */
package com.alroro.lib.stat;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class StatRoomDatabase extends RoomDatabase {

    //////////////////////////////////////////////////////////////////////////////////////////

    // migrate scripts to upgrade old database versions

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Version 2 keyed connections by server_ip and port, with a unique index on the same
            // pair.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conn' (" +
                    "'server_ip' TEXT NOT NULL, " +
                    "'port' INTEGER NOT NULL, " +
                    "'protocol' TEXT, " +
                    "'score' INTEGER NOT NULL, " +
                    "'server_area' TEXT, " +
                    "'conn_times' INTEGER NOT NULL, " +
                    "'is_changed' INTEGER NOT NULL, " +
                    "PRIMARY KEY('server_ip', 'port')" +
                    ")");
            database.execSQL("CREATE UNIQUE INDEX " +
                    "'index_conn_server_ip_port' " +
                    "ON 'conn' ('server_ip', 'port')");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Version 3 drops the old conn table and its rows and creates conns keyed by server_ip
            // alone; no data from conn is copied over.
            database.execSQL("DROP TABLE IF EXISTS 'conn'");
            // This column list must match what StatRoomDatabase_Impl.validateMigration expects, or
            // opening a migrated database throws.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conns' (" +
                    "'server_ip' TEXT NOT NULL, " +
                    "'score' INTEGER NOT NULL, " +
                    "'server_attribute' TEXT, " +
                    "'conn_times' INTEGER NOT NULL, " +
                    "'is_changed' INTEGER NOT NULL, " +
                    "PRIMARY KEY('server_ip')" +
                    ")");
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Version 4 only removes a stat_cache table if one exists; conns is left unchanged.
            database.execSQL("DROP TABLE IF EXISTS 'stat_cache'");
        }
    };

    /**
     * After the first call this always returns the same instance; the context is used only when
     * the instance is first built.
     */
    public static StatRoomDatabase getInstance(Context context) {
        buildDatabase(context);
        return instance;
    }

    public abstract ConnDao getConnDao();


    //////////////////////////////////////////////////////////////////////////////////////////
    // private methods

    private static StatRoomDatabase instance;

    // creates the single database instance once, under the class lock
    private static synchronized void buildDatabase(Context context) {
        if (instance == null) {
            synchronized (StatRoomDatabase.class) {
                if (instance == null) {
                    // Room runs the migrations in sequence, so a version 1 file passes through all
                    // three steps to reach version 4.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            StatRoomDatabase.class, "stat_cache_db")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
    }
}
