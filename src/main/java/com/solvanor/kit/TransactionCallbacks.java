/*
 * Serializable abstract base whose subclasses handle a transaction's commit and rollback
 * responses.
 */
package com.solvanor.kit;

import java.io.Serializable;

public abstract class TransactionCallbacks implements Serializable {
    
	private static final long serialVersionUID = 1L;

    public abstract void onCommitResponse(Transaction transaction ); 
    public abstract void onRollbackResponse(Transaction transaction); 
    
}
