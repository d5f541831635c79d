/*
 * Builds a version-3 stat database by hand, then opens it through StatRoomDatabase so that the
 * upgrade runs. It checks that a conns row survives, still keyed by server_ip, and that inserting
 * it again replaces the row instead of adding one.
 */
package com.alroro.lib.stat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatRoomDatabaseTest {

    @Test
    public void connsKeepTheirRowsByServerAddressAcrossTheUpgradeFromVersion3() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same file name that the Room database opens, so getInstance finds this old
        // schema instead of an empty file.
        SQLiteDatabase old = context.openOrCreateDatabase("stat_cache_db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE conns (server_ip TEXT NOT NULL, score INTEGER NOT NULL, server_attribute TEXT, "
                + "conn_times INTEGER NOT NULL, is_changed INTEGER NOT NULL, PRIMARY KEY(server_ip))");
        old.execSQL("CREATE TABLE stat_cache (id INTEGER)");
        old.execSQL("INSERT INTO conns VALUES ('10.0.0.1', 7, 'us', 3, 1)");
        // Version 3 makes the open below run the upgrade from 3 instead of creating fresh tables.
        old.setVersion(3);
        old.close();

        ConnDao dao = StatRoomDatabase.getInstance(context).getConnDao();
        Conn conn = dao.findConn("10.0.0.1");
        assertEquals(7, conn.score);
        assertEquals(3, conn.connTimes);

        conn.connTimes++;
        // The row has the same server_ip as the stored one, so one row remains, now with connTimes
        // 4 (3 + 1).
        dao.insert(conn);
        assertEquals(1, dao.getAllConns().size());
        assertEquals(4, dao.findConn("10.0.0.1").connTimes);
    }
}
