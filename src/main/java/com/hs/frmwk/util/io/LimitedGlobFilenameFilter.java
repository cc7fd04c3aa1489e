/*
 * Glob-pattern filename filter that can stop accepting after maxMatchCount matches. Each accept
 * overload counts only accepted names and rejects all names once the count reaches a positive
 * limit. A limit of zero or less turns the cap off.
 */
package com.hs.frmwk.util.io;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.oro.io.GlobFilenameFilter;

public class LimitedGlobFilenameFilter extends GlobFilenameFilter implements
		Initializable {
	private int maxMatchCount=0;
	private int matchCount=0;
	
	public LimitedGlobFilenameFilter(String regex, int options, int maxMatchCount) {
		super(regex, options);
	    this.maxMatchCount=maxMatchCount;
	}

	public LimitedGlobFilenameFilter(String regex, int options) {
		super(regex, options);
	}

	public LimitedGlobFilenameFilter(String regex) {
		super(regex);
	}

	public LimitedGlobFilenameFilter() {
		super();
	}

	/**
	 * Call this before reusing the filter for another listing. Otherwise a count that already
	 * reached the limit keeps every later name rejected.
	 */
	public void initialize()  {
		matchCount=0;
	}

	public void setMaxMatchCount(int maxMatchCount) {
		this.maxMatchCount = maxMatchCount;
	}

	public int getMaxMatchCount() {
		return maxMatchCount;
	}

	public boolean accept(File dir, String filename) {
		boolean accepted=false;
		// Once the count reaches the limit, the glob match is skipped and false is returned
		// straight away.
		if(maxMatchCount>0){
			if(matchCount<maxMatchCount) {
				accepted=super.accept(dir,filename);
				if(accepted)
					matchCount++;
			}
		}else{
			accepted=super.accept(dir,filename);
		}
		
		return accepted;
	}

	public boolean accept(File pathname) {
		boolean accepted=false;
		if(maxMatchCount>0){
			if(matchCount<maxMatchCount) {
				accepted=super.accept(pathname);
				if(accepted)
					matchCount++;
			}
		}else{
			accepted=super.accept(pathname);
		}
		
		return accepted;
	}

}
