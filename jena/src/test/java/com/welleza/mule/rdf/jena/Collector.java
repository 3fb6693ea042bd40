package com.welleza.mule.rdf.jena;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/** Test component that keeps every payload routed to it, and the name of the service. */
public class Collector implements Callable {
    public static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<Object>();

    public static final BlockingQueue<String> SERVICES = new LinkedBlockingQueue<String>();

    public synchronized Object onCall(MuleEventContext context) {
        RECEIVED.add(context.getMessage().getPayload());
        SERVICES.add(context.getFlowConstruct().getName());
        return null;
    }
}
