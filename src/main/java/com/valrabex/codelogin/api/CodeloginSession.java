package com.valrabex.codelogin.api;

import com.valrabex.codelogin.api.exception.CodeloginException;

/**
 *<p>
 * This class represents an Authentication session with the server.
 *</p>
 *
 */
public final class CodeloginSession {

	public enum Status {
		NOT_AUTHENTICATED, AUTHENTICATED, AUTHENTICATED_AND_CHANNEL_OPENED, SESSION_TIMEOUT, CLOSED
	}
	
    private CodeloginSessionListener listener;
    private Status status;
    private SecureServerChannel channel;
    
    /**
     * Construct a new instance of this class.
     * 
     * @param status of the session
     * @param channel to be used during the session
     */
    protected CodeloginSession(Status status, SecureServerChannel channel) {
        this.status = status;
        this.channel = channel;
    }
    /**
     * @param status the status to set
     */
    protected final void setStatus(Status status) {
    
    	this.status = status;
    }


    /**
     * Returns the current status of the session.
     *  
     * @return the status
     */
    public final Status getStatus() {
    
    	return status;
    }
    
    /**
     * <p>To receive the different forms, a session listener must be registered.</p>
     * 
     * @param listener to notify the new forms
     */
    public final void registerSessionListener(CodeloginSessionListener listener) {
    	
    	this.listener = listener;    	  
        // The field keeps only the last listener passed.
        channel.addListener(listener);
    }
    
    /**
     * <p>
     * Make a submission to the server with the answer completed by the user.
     * </p>
     * <p>Info fields and fields without action are not sent.</p>
     * 
     * @param field filled by the user
     * @throws CodeloginException in any case of failure
     */
    public final void submitField(CodeloginField field) throws CodeloginException {
		
		try {
			// A null field passes the instanceof test and then fails on field.action. That failure
			// is reported as CodeloginException.
			if (!(field instanceof CodeloginFieldInfo )
					&& field.action != CodeloginField.Action.NO_ACTION) {
				channel.sendField(field);
			}
		} catch (Exception e) {
			throw new CodeloginException("Error while submitting field to remote server. Reason: " + e);
		}    	
    }
    
    /**
     * <p>Method to indicate that the form is going to be closed. It closes the session.</p>
     */
    public final void closeForm() {
    	
    	// Same effect as closeSession().
    	closeSession();
    }
    
    /**
     * Close definitely the session.
     */
    public final synchronized void closeSession() {
        // The status becomes CLOSED before the channel is stopped, so it reads CLOSED even if
        // stopping or closing throws. Synchronized so concurrent calls close one after another.
        this.status = Status.CLOSED;
        channel.stopListen();
        channel.close();
    }
    

}
