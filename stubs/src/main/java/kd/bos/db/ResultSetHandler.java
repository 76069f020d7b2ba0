// Stand-in for the Kingdee Cosmic platform (kd.bos): reads a JDBC ResultSet for DB.query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
