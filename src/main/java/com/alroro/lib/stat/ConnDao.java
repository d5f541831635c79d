/*
 * Declares insert, delete, list and lookup-by-IP operations on stored Conn rows.
 */
package com.alroro.lib.stat;

import java.util.List;

public interface ConnDao {

    void insert(Conn... conns);

    void delete(Conn... conns);

    List<Conn> getAllConns();

    Conn findConn(String ip);
}
