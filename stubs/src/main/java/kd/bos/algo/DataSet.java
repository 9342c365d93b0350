// Stand-in for the host platform: the rows of a query, read in full before the connection closes.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(ResultSet resultSet) throws SQLException {
        List<Row> list = new ArrayList<>();
        ResultSetMetaData columns = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                values.put(columns.getColumnLabel(i), resultSet.getObject(i));
            }
            list.add(new Row(values));
        }
        rows = list.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    /**
     * Close does nothing in this stub, since all rows are already in memory. The platform's
     * DataSet releases its query resources on close.
     */
    @Override
    public void close() {
    }
}
