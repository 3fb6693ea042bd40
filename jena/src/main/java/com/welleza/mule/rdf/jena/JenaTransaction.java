/*
 * Ties a Mule transaction to one JDBC connection taken from a DBConnectionWrapper. bindResource
 * turns auto-commit off so statements build up until the end; begin adds nothing. Commit or
 * rollback then acts on that connection and closes it in a finally block. A resource must be bound
 * before commit or rollback, since both cast it to DBConnectionWrapper.
 */
package com.welleza.mule.rdf.jena;

import com.welleza.mule.rdf.jena.AbstractJenaDBConnector.DBConnectionWrapper;
import com.welleza.mule.rdf.jena.i18n.JenaMessages;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.mule.api.MuleContext;
import org.mule.api.transaction.TransactionException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transaction.AbstractSingleResourceTransaction;
import org.mule.transaction.IllegalTransactionStateException;
import org.mule.transaction.TransactionRollbackException;

/**
 * Single-resource transaction over one DBConnectionWrapper. Commit and rollback both close the JDBC
 * connection underneath, so the connection cannot be used after either.
 */
public class JenaTransaction extends AbstractSingleResourceTransaction {
	public JenaTransaction(MuleContext context) {
		super(context);
	}
	
	@Override
	public void bindResource(Object key, Object resource)
			throws TransactionException
	{
		// Only a DataSource key paired with a DBConnectionWrapper resource can be bound. Anything
		// else is rejected before the connection is touched.
		if (!(key instanceof DataSource) || !(resource instanceof DBConnectionWrapper)) {
			throw new IllegalTransactionStateException(CoreMessages.transactionCanOnlyBindToResources("javax.sql.DataSource/" + DBConnectionWrapper.class.getName()));
		}
		try {
			Connection con = ((DBConnectionWrapper) resource).getConnection();
			// With auto-commit off, the later commit or rollback covers every statement since
			// binding. If it stayed on, each statement would commit by itself and rollback would
			// have nothing to undo.
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw new TransactionException(JenaMessages.transactionSetAutoCommitFailed(), e);
		}
		// The base class records the resource only after auto-commit is off, so a SQLException
		// leaves nothing bound.
		super.bindResource(key, resource);
	}

	@Override
	protected void doBegin()
			throws TransactionException
	{
	}

	@Override
	protected void doCommit() throws TransactionException {
		try
		{
			Connection con = ((DBConnectionWrapper) resource).getConnection();
			try {
				con.commit();
			} finally {
				// The close runs in finally, so the connection is released even when commit
				// throws, and that SQLException still surfaces as a TransactionException.
				con.close();
			}
		} catch (SQLException e) {
			throw new TransactionException(CoreMessages.transactionCommitFailed(), e);
		}
	}

	@Override
	protected void doRollback() throws TransactionException {
		try
		{
			Connection con = ((DBConnectionWrapper) resource).getConnection();
			try {
				con.rollback();
			} finally {
				con.close();
			}
		} catch (SQLException e) {
			throw new TransactionRollbackException(CoreMessages.transactionRollbackFailed(), e);
		}
	}

}
