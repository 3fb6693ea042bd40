/*
 * Loads the RDF documents listed in locations into one in-memory model that is used only for
 * reads. createConnection builds a URLConnectionWrapper, which reads each UrlEntry through Jena's
 * FileManager, keeps the first as the model and merges the rest into it. doConnect calls
 * getConnection, so loading happens at connect time, and any failure is reported as an
 * InitialisationException. The wrapper's update model is null.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.util.FileManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;

public class JenaURLConnector extends AbstractJenaModelConnector {
	public JenaURLConnector(MuleContext context) {
		super(context);
	}
	
	private static final Log logger = LogFactory.getLog(JenaURLConnector.class);
	private List<UrlEntry> urls;

	@Override
    protected void doConnect() 
    	throws InitialisationException
    {
        logger.debug("JenaURLConnector.doConnect()");
    	try {
    		logger.debug("Loading models...");
    		getConnection();
    		logger.debug("...URL-based models loaded");
    	} catch (Exception e) {
    		// Wrapping turns any loading failure into the exception type doConnect declares.
    		throw new InitialisationException(e, this);
    	}
    }
    
	@Override
    public synchronized ConnectionWrapper createConnection()
    	throws Exception
    {
    	return new URLConnectionWrapper(urls);
    }

   
    public static class URLConnectionWrapper implements ConnectionWrapper {
    	private Model model = null;
    	
    	public URLConnectionWrapper(List<UrlEntry> urls) {
    		for (UrlEntry url : urls) {
    			logger.info("Loading RDF at: "+url);
        		// The first document becomes the model itself and each later one is added into it,
        		// so three URLs give one model holding the union of their statements. An empty
        		// list leaves model null, and isOpen then reports false.
        		if (this.model == null) {
        			this.model = FileManager.get().loadModel(url.getUrl());        			
        		} else {
        			this.model.add(FileManager.get().loadModel(url.getUrl()), true);
        		}
        		logger.info("Finished loading RDF at: "+url);
    		}
    	}
		

		@Override
		public Model getReadModel() {
			return model;
		}

		@Override
		public Model getUpdateModel() {
			// A null update model means this source offers no model for inserts or deletes.
			return null;
		}

		public boolean isOpen() {
			return (model != null) && (!model.isClosed());
		}


		public void closeModel()
				throws Exception
		{
			if ((model != null) && (!model.isClosed())) {
				model.close();
			}
		}


		public void close()
				throws Exception
		{
			closeModel();
		}
    }
    
    
    public List<UrlEntry> getLocations() {
    	return urls;
    }

    public void setLocations(List<UrlEntry> urls) {
    	this.urls = urls;
    }
    
    /**
     * Holds one configured location. The public no-argument constructor and the setter let
     * configuration build it, and toString returns the bare URL for log lines.
     */
    public static class UrlEntry {
		private String url;
		
		public UrlEntry() {
			// default constructor
		}
		
		protected UrlEntry(String url) {
			this.url = url;
		}
		
		public String getUrl() {
			return url;
		}
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		@Override
		public String toString() {
			return url;
		}
	}
}
