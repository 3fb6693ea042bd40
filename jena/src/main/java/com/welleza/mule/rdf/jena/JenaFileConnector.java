/*
 * Keeps triples in a Jena file-backed model inside a directory named by path. A relative path is
 * placed under the JVM temp directory and created if missing. doConnect resolves the directory
 * and, with loadOnStart, opens the model right away; otherwise the model opens on the first
 * getConnection. Each FileConnectionWrapper opens the fixed model name from a file model maker and
 * serves it for both reads and updates. With incrementalSave set to false, the transaction
 * handling in executeUpdate is switched off.
 */
package com.welleza.mule.rdf.jena;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.ReificationStyle;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.FileUtils;

/**
 * A simple triple store using the Jena persistence/triplestore libraries
 * 
 */
public class JenaFileConnector extends AbstractJenaModelConnector {

	private static final Log logger = LogFactory.getLog(JenaFileConnector.class);
	
	private String path;
	private boolean loadOnStart = false;
	/**
	 * Read only by supportsTransactions.
	 */
	private boolean incrementalSave = true;

	private File file;
	/**
	 * Every connector opens this one model name inside its directory.
	 */
	private static final String MODEL_NAME = "ssb.nt";

	public static class FileConnectionWrapper implements ConnectionWrapper {
		private Model model;
		public FileConnectionWrapper(String path) {
			logger.debug("Creating FileConnector for path: "+path);
			// The strict argument is false, so the model is created when it does not yet exist
			// instead of raising an error.
			this.model = ModelFactory.createFileModelMaker(path, ReificationStyle.Minimal).openModel(MODEL_NAME, false);
		}
		
    	public Model getReadModel() {
    		return model;
    	}
    	
    	public Model getUpdateModel() {
    		return model;
    	}
    	
    	public boolean isOpen() {
    		// Reports false after close, which makes the inherited getConnection open a fresh
    		// wrapper.
    		return !this.model.isClosed();
    	}
    	
    	public void closeModel() throws Exception {
    		if ((this.model != null) && (!this.model.isClosed()))
            {
                this.model.close();
            }
    	}
    	
    	public void close() throws Exception {
    		this.closeModel();
    	}
	}

	public JenaFileConnector(MuleContext context) {
		super(context);
	}

	/**
	 * Must run before createConnection, which needs the file set here. Any failure, including from
	 * an early open, becomes an InitialisationException.
	 */
	protected void doConnect() throws InitialisationException {
		logger.debug("JenaFileConnector.doConnect()");
		file = new File(path);
		try {
			if (!file.isAbsolute()) {
				// For example, path "repo" with a temp dir of "/tmp" gives "/tmp/repo", which is
				// made canonical and created with mkdirs. An absolute path is used as given and is
				// not created here.
				String absPath = System.getProperty("java.io.tmpdir") + File.separator  + path;
				logger.debug("A non-absolute path \""+path+"\" was specified, creating repository directory under temp dir: "+absPath);
				file = FileUtils.newFile(absPath).getCanonicalFile();
				file.mkdirs();
			}
			if (loadOnStart) {
				logger.debug("Loading file-based model...");
				// Opens and caches the wrapper now, so failures to open the model show up at
				// connect time.
				this.getConnection();
				logger.debug("...file-based model loaded");
			}
		} catch (Exception e) {
			throw new InitialisationException(e, this);
		}
	}

	/**
	 * Creates a new wrapper on each call. The inherited getConnection calls it only when no open
	 * wrapper is cached.
	 */
	public synchronized ConnectionWrapper createConnection() throws Exception {
		return new FileConnectionWrapper(file.getCanonicalPath());
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getLoadOnStart() {
		return loadOnStart;
	}

	public void setLoadOnStart(boolean loadOnStart) {
		this.loadOnStart = loadOnStart;
	}
	
	public boolean getIncrementalSave() {
		return incrementalSave;
	}
	
	public void setIncrementalSave(boolean incrementalSave) {
		this.incrementalSave = incrementalSave;
	}
	
	/**
	 * With incrementalSave off, executeUpdate skips begin, commit and abort and applies changes
	 * directly.
	 */
	protected boolean supportsTransactions(Model model) {
		if(incrementalSave)
			return super.supportsTransactions(model);
		
		return false;
	}
}
