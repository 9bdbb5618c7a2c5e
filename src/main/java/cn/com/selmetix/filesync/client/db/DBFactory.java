/*
 * Returns the DBBase dialect that matches a database type, wrapping the given connection in an
 * Oracle, SQLServer, DB2 or MySQL instance. The one-argument overload takes the type from
 * DBConfigInfo's configuration, and it gets null for any type not listed.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.enums.DBTypes;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class DBFactory
{

    Logger logger = Logger.getLogger(DBFactory.class);

    public synchronized static DBBase getDBInstance(Connection conn, DBTypes dbType)
    {

        if (dbType == DBTypes.Oracle)

            return new Oracle(conn);
        else if (dbType == DBTypes.SqlServer)
        {
            return new SQLServer(conn);
        }
        else if (dbType == DBTypes.DB2)
        {
            return new DB2(conn);
        }
        else if (dbType == DBTypes.MySql)
        {
            return new MySQL(conn);
        }
        else
        {
            // Callers receive null rather than an exception for an unsupported type, so they must
            // check the result.
            return null;
        }

    }

    public synchronized static DBBase getDBInstance(Connection conn)
    {
        return getDBInstance(conn, DBConfigInfo.getInstance().getDBType());
    }
}
