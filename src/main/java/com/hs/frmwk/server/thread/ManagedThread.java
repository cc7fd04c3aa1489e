package com.hs.frmwk.server.thread;

import java.util.ArrayList;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A server thread that shows what it serves in its name and disposes, after each request, what
 * the service registered with it (such as a ManagedConnection).
 */
public class ManagedThread extends Thread {
	static Logger logger = LogManager.getLogger(ManagedThread.class);
	private String baseName = null;
	private ArrayList disposables = new ArrayList();

	public ManagedThread(Runnable target) {
		super(target);
		this.baseName = getName();
	}

	public void setAccessDescription(String description) {
		setName(this.baseName + " [" + description + "]");
	}

	public void addDisposable(Disposable disposable) {
		this.disposables.add(disposable);
	}

	public void releaseDisposables() {
		for( int i = 0; i < this.disposables.size(); i++ ){
			try{
				((Disposable) this.disposables.get(i)).dispose();
			}catch(Exception e){
				logger.warn("Cannot dispose " + this.disposables.get(i) + ": " + e.getMessage());
			}
		}
		this.disposables.clear();
	}
}
