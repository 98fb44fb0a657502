/* Stand-in for the transaction coordinator client's (com.alipay.dtx) runtime: holds the process-wide transaction store data source. */
package com.alipay.dtx.runtime;

import javax.sql.DataSource;

public class RuntimeInstance {

    private static volatile DataSource dtxStoreDataSource;

    public static void setDtxStoreDataSource(DataSource dataSource) {
        dtxStoreDataSource = dataSource;
    }

    public static DataSource getDtxStoreDataSource() {
        return dtxStoreDataSource;
    }
}
