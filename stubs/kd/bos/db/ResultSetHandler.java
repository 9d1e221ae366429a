/** Stand-in for the kd.bos platform's ResultSetHandler: turns a JDBC result set into the caller's value. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
