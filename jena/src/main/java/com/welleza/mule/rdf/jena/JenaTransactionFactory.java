/*
 * Produces JenaTransaction objects that have already begun, each with no resource bound yet;
 * isTransacted returns true.
 */
package com.welleza.mule.rdf.jena;

import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transaction.TransactionFactory;

public class JenaTransactionFactory implements TransactionFactory {

    public JenaTransactionFactory() {
    }

    public Transaction beginTransaction(MuleContext muleContext) throws TransactionException {
        JenaTransaction tx = new JenaTransaction(muleContext);
        tx.begin();
        return tx;
    }

    public boolean isTransacted() {
        return true;
    }
}
