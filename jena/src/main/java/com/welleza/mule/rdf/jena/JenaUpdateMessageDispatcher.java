/*
 * Applies one fixed kind of update to the connector for each outbound event, chosen by the action
 * string given at construction. INSERT and DELETE need a Model payload, LOAD needs a String path,
 * and CLEAR ignores the payload. A payload of the wrong type raises
 * MessageTypeNotSupportedException before the connector is called. A send performs the same update
 * and returns the incoming message.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.rdf.model.Model;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageTypeNotSupportedException;
import org.mule.transport.AbstractMessageDispatcher;

public class JenaUpdateMessageDispatcher extends AbstractMessageDispatcher{

	public static String UPDATE_ACTION = "updateAction";
	public static String LOAD = "LOAD";
	public static String INSERT = "INSERT";
	public static String DELETE = "DELETE";
	public static String CLEAR = "CLEAR";

	public static enum UpdateAction {insert, load, delete, clear};



	private AbstractJenaConnector connector;
	private String updateAction = INSERT;
	
	public JenaUpdateMessageDispatcher(OutboundEndpoint endpoint, String updateAction) {
		super(endpoint);
		// The action is compared with equals against the constants, so a string that matches none
		// of them makes each dispatch do nothing.
		this.updateAction = updateAction;
		this.connector = (AbstractJenaConnector) endpoint.getConnector();
	}

	@Override
	protected void doDispose() {
		// nothing to do
	}

	@Override
	protected void doDispatch(MuleEvent event) throws Exception {
		Object payload = event.getMessage().getPayload();

		if (updateAction.equals(INSERT)) {
			if (!(payload instanceof Model)) {
				throw new MessageTypeNotSupportedException(payload,
						Model.class);
			}
			connector.executeInsert((Model) payload, endpoint);
		} else if (updateAction.equals(LOAD)) {
			if (!(payload instanceof String)) {
				throw new MessageTypeNotSupportedException(payload,
						String.class);
			}
			connector.executeLoad((String) payload, endpoint);
		} else if (updateAction.equals(DELETE)) {
			if (!(payload instanceof Model)) {
				throw new MessageTypeNotSupportedException(payload,
						Model.class);
			}
			connector.executeDelete((Model) payload, endpoint);
		} else if (updateAction.equals(CLEAR)) {
			connector.executeClear(endpoint);
		}
	}

	@Override
	protected MuleMessage doSend(MuleEvent event) throws Exception {
		doDispatch(event);
		// The update calls return nothing, so the reply is the event's own message.
		return event.getMessage();
	}

	@Override
	protected void doConnect() throws Exception {
		// nothing to do

	}

	@Override
	protected void doDisconnect() throws Exception {
		// nothing to do

	}

}
