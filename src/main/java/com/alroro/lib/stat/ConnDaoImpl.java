/*
 * Implements ConnDao on a RoomDatabase by binding Conn fields to SQL on the conns table and
 * copying rows back into new Conn objects. The constructor builds two adapters once, holding the
 * insert and delete statements. insert and delete run those adapters inside a transaction, while
 * getAllConns and findConn run a read query and map each cursor row into a fresh Conn. Each bind
 * index must match the placeholder order in its SQL string, and each column name read back must
 * match the table.
 */
package com.alroro.lib.stat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConnDaoImpl implements ConnDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Conn> __insertionAdapterOfConn;

  private final EntityDeletionOrUpdateAdapter<Conn> __deletionAdapterOfConn;

  public ConnDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConn = new EntityInsertionAdapter<Conn>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting a Conn whose server_ip already exists overwrites that row,
        // because server_ip is the table's primary key.
        return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conn value) {
        // A null serverIp is bound as SQL NULL, which the NOT NULL server_ip column rejects, so
        // callers must leave serverIp set before inserting.
        if (value.serverIp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serverIp);
        }
        stmt.bindLong(2, value.score);
        if (value.serverAttribute == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serverAttribute);
        }
        stmt.bindLong(4, value.connTimes);
        final int _tmp;
        // Stored as 1 or 0 because SQLite has no boolean type; the readers map any nonzero value
        // back to true.
        _tmp = value.isChanged ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfConn = new EntityDeletionOrUpdateAdapter<Conn>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by server_ip alone, so only serverIp of each passed Conn affects what
        // is deleted.
        return "DELETE FROM `conns` WHERE `server_ip` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conn value) {
        if (value.serverIp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.serverIp);
        }
      }
    };
  }

  @Override
  public void insert(Conn... conns) {
    // The whole varargs batch shares one transaction: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of the call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConn.insert(conns);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Conn... conns) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per Conn; an IP with no stored row simply deletes nothing.
      __deletionAdapterOfConn.handleMultiple(conns);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Conn> getAllConns() {
    final String _sql = "SELECT * FROM conns";
    // The statement comes from Room's pool with zero bound arguments and must be released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up by name once before the loop, so the column order of SELECT *
      // does not matter; a missing column throws.
      final int _cursorIndexOfMServerIP = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
      final int _cursorIndexOfMScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfMServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
      final int _cursorIndexOfMConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
      final int _cursorIndexOfMChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
      // Presized to the row count; an empty table yields an empty list, not null.
      final List<Conn> _result = new ArrayList<Conn>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Conn _item = new Conn();
        _item.serverIp = _cursor.getString(_cursorIndexOfMServerIP);
        _item.score = _cursor.getInt(_cursorIndexOfMScore);
        _item.serverAttribute = _cursor.getString(_cursorIndexOfMServerAttribute);
        _item.connTimes = _cursor.getInt(_cursorIndexOfMConnTimes);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMChanged);
        _item.isChanged = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Conn findConn(String ip) {
    // IS rather than = lets a null ip match a NULL server_ip instead of matching nothing.
    final String _sql = "SELECT * FROM conns WHERE server_ip IS ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ip == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ip);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfMServerIP = CursorUtil.getColumnIndexOrThrow(_cursor, "server_ip");
      final int _cursorIndexOfMScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfMServerAttribute = CursorUtil.getColumnIndexOrThrow(_cursor, "server_attribute");
      final int _cursorIndexOfMConnTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "conn_times");
      final int _cursorIndexOfMChanged = CursorUtil.getColumnIndexOrThrow(_cursor, "is_changed");
      final Conn _result;
      // server_ip is the primary key, so at most one row can match; with no match the method
      // returns null.
      if(_cursor.moveToFirst()) {
        _result = new Conn();
        _result.serverIp = _cursor.getString(_cursorIndexOfMServerIP);
        _result.score = _cursor.getInt(_cursorIndexOfMScore);
        _result.serverAttribute = _cursor.getString(_cursorIndexOfMServerAttribute);
        _result.connTimes = _cursor.getInt(_cursorIndexOfMConnTimes);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMChanged);
        _result.isChanged = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
