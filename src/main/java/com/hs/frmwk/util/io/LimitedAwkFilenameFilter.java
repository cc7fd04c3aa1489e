/*
 * Wraps the Awk-pattern filename filter so that, when maxMatchCount is positive, it accepts at
 * most that many matching names and rejects every name after that. Zero or a negative limit leaves
 * matching unlimited. The count of accepted names lives in the instance and carries over from one
 * listing to the next until initialize() sets it back to zero.
 */
package com.hs.frmwk.util.io;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.oro.io.AwkFilenameFilter;

public class LimitedAwkFilenameFilter extends AwkFilenameFilter implements
		Initializable {
	private int maxMatchCount=0;
	private int matchCount=0;
	
	public LimitedAwkFilenameFilter(String regex, int options, int maxMatchCount) {
		super(regex, options);
	    this.maxMatchCount=maxMatchCount;
	}

	public LimitedAwkFilenameFilter(String regex, int options) {
		super(regex, options);
	}

	public LimitedAwkFilenameFilter(String regex) {
		super(regex);
	}

	public LimitedAwkFilenameFilter() {
		super();
	}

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
		if(maxMatchCount>0){
			// With a limit of 2 and five matching names, the first two pass. The last three are
			// rejected without the pattern being tried at all.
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
