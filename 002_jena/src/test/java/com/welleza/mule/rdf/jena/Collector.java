package com.welleza.mule.rdf.jena;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/** Test component that keeps every payload routed to it. */
public class Collector implements Callable {
    public static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<Object>();

    public Object onCall(MuleEventContext context) {
        RECEIVED.add(context.getMessage().getPayload());
        return null;
    }
}
