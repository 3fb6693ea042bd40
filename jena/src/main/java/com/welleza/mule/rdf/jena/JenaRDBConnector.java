/*
 * Wraps JDBC connections for a relational Jena store. Each connection becomes a DBConnection of
 * the connector's database type, and its wrapper builds one default model over it with minimal
 * reification. Reads and updates share that one model. Closing the wrapper closes the DBConnection
 * only while isOpen reports it open.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.db.DBConnection;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ModelMaker;
import com.hp.hpl.jena.shared.ReificationStyle;

import java.sql.Connection;
import java.sql.SQLException;

import org.mule.api.MuleContext;

public class JenaRDBConnector extends AbstractJenaDBConnector {
	public JenaRDBConnector(MuleContext context) {
		super(context);
	}
	
	@Override
	public DBConnectionWrapper createFromJdbcConnection(Connection jdbcConn) {
		return new RDBConnectionWrapper(new DBConnection(jdbcConn, getDbType()));
	}

	public static class RDBConnectionWrapper extends DBConnectionWrapper {
		private DBConnection dbConn;
		private Model model;
		
		public RDBConnectionWrapper(DBConnection dbConn) {
			this.dbConn = dbConn;
			ModelMaker maker = ModelFactory.createModelRDBMaker(this.dbConn, ReificationStyle.Minimal);
			model = maker.createDefaultModel();
		}
		

		public DBConnection getDBConnection() {
			return dbConn;
		}

		@Override
		public Connection getConnection() throws SQLException {
			return dbConn.getConnection();
		}

		public Model getReadModel() {
			return model;
		}

		/**
		 * The update model is the same object as the read model, so updates made through this
		 * wrapper show up in later reads through it.
		 */
		public Model getUpdateModel() {
			return model;
		}

		public void close()
				throws SQLException
		{
			if (isOpen()) {
				dbConn.close();
			}
		}

	}

}
