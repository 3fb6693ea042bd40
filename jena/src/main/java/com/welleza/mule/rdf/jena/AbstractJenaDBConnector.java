package com.welleza.mule.rdf.jena;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.object.ObjectFactory;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transaction.TransactionCoordination;

/**
 * Base class for connectors that need access to a backend JDBC database
 */
public abstract class AbstractJenaDBConnector extends AbstractJenaModelConnector {

	private static final Log logger = LogFactory.getLog(AbstractJenaDBConnector.class);
    private String dbType = null;
    private DataSource dataSource = null;


    public AbstractJenaDBConnector(MuleContext context)
    {
        super(context);
    }

    /**
     * Simple wrapper around a JDBC connection
     */
    public abstract static class DBConnectionWrapper implements ConnectionWrapper {
        public abstract Connection getConnection() throws SQLException;

        /**
         * Any SQLException during the check counts as closed, which makes the caller create a new
         * connection.
         */
        public boolean isOpen() {
            try {
                return (getConnection() != null) && (!getConnection().isClosed());
            } catch (SQLException e) {
                return false;
            }
        }
    }

    /**
     * Only the data source is required, and dbType may stay null.
     */
    protected void doInitialise() throws InitialisationException {
        // Check that all properties were set
        if (dataSource == null) {
            throw new InitialisationException(MessageFactory.createStaticMessage("Missing data source"), this);
        }
    }

    /**
     * Inside a transaction, the wrapper already bound to this data source is reused, so every
     * operation in the transaction shares one JDBC connection. Outside a transaction, each call
     * opens a new connection.
     */
    public ConnectionWrapper createConnection() throws Exception {
        Transaction tx = TransactionCoordination.getInstance().getTransaction();
        if (tx != null && tx.hasResource(getDataSource())) {
            logger.debug("Retrieving connection from current transaction");
            return (ConnectionWrapper) tx.getResource(getDataSource());
        } else {
            // check for transaction and bind if there is one
            logger.debug("Retrieving new connection from data source");
            Connection jdbcCon = getDataSource().getConnection();
            DBConnectionWrapper wrapper = createFromJdbcConnection(jdbcCon);
            if (tx != null) {
                logger.debug("Binding connection to current transaction");
                try {
                    // Bound under the data source, matching the hasResource and getResource
                    // lookups above.
                    tx.bindResource(getDataSource(), wrapper);
                } catch (TransactionException e) {
                    // Fail ASAP
                    wrapper.close();
                    // The wrapper is closed before rethrowing so a failed bind does not leave the
                    // connection open.
                    throw new RuntimeException("Could not bind connection to current transaction", e);
                }
            }
            return wrapper;
        }
    }

    /**
     * Not cached: each operation asks createConnection, so that one inside a transaction gets the
     * connection bound to it.
     */
    public ConnectionWrapper getConnection() throws Exception {
        return createConnection();
    }

    /**
     * Closes the connection after the operation unless a transaction holds it, which closes it
     * on commit or rollback.
     */
    protected void cleanupConnection(ConnectionWrapper conn) throws Exception {
        Transaction tx = TransactionCoordination.getInstance().getTransaction();
        if (tx == null || !tx.hasResource(getDataSource())) {
            conn.close();
        }
    }

    public abstract DBConnectionWrapper createFromJdbcConnection(Connection jdbcConnection);

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Set by a nested dataSource element: the factory's instance becomes the data source.
     */
    public void setDataSourceFactory(ObjectFactory dataSourceFactory) throws Exception {
        dataSourceFactory.initialise();
        setDataSource((DataSource) dataSourceFactory.getInstance(muleContext));
    }

    /**
     * Mule 3.0's object factory elements set objectFactory, whatever property the dataSource
     * element's wrapper names.
     */
    public void setObjectFactory(ObjectFactory objectFactory) throws Exception {
        setDataSourceFactory(objectFactory);
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

}
