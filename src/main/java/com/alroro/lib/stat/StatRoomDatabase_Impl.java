/*
 * Concrete StatRoomDatabase that supplies the open helper for the version 4 schema, an
 * invalidation tracker over conns, table clearing, and a lazily built ConnDao. createOpenHelper
 * wraps a RoomOpenHelper delegate in the SQLite open helper taken from the configuration. The
 * delegate creates the tables in a new file. After migrations, validateMigration compares the real
 * conns table with the expected columns before the database is used.
 */
package com.alroro.lib.stat;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class StatRoomDatabase_Impl extends StatRoomDatabase {
  private volatile ConnDao _connDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 4 must equal the version the migrations reach; the two strings are identity hashes
    // compared with room_master_table to detect a schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash that is checked when the file is opened later.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'db2e9675e404795745cfb238d321d92b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only conns is dropped here; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored first, then the invalidation tracker is set up on it, so user
        // onOpen callbacks run with the tracker ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape: five columns, server_ip as the only primary-key column (position 1),
        // server_attribute as the only nullable one, and no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsConns = new HashMap<String, TableInfo.Column>(5);
        _columnsConns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConns = new TableInfo("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final TableInfo _existingConns = TableInfo.read(_db, "conns");
        // Any mismatch throws and stops the open, rather than letting ConnDaoImpl read a table of
        // a different shape.
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(com.alroro.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "db2e9675e404795745cfb238d321d92b", "667b4ff6b086a352136c2fcc921f3af1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified of changes to conns, the only tracked table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "conns");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread even though the builder allows main-thread queries elsewhere.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `conns`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint and then VACUUM shrink the file; VACUUM
      // runs only outside a transaction because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConnDao getConnDao() {
    // Checking again under this instance's lock yields one ConnDaoImpl per database, and the
    // volatile field makes the built object visible to other threads.
    if (_connDao != null) {
      return _connDao;
    } else {
      synchronized(this) {
        if(_connDao == null) {
          _connDao = new ConnDaoImpl(this);
        }
        return _connDao;
      }
    }
  }
}
