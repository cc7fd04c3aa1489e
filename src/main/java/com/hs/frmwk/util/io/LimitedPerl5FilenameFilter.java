/*
 * Perl5-regex filename filter with an optional cap on how many names it accepts. A positive
 * maxMatchCount lets that many matches through and then rejects the rest. The running count is
 * shared by both accept overloads and persists until initialize() resets it.
 */
package com.hs.frmwk.util.io;

import java.io.File;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.oro.io.Perl5FilenameFilter;

public class LimitedPerl5FilenameFilter extends Perl5FilenameFilter implements
		Initializable {
	private int maxMatchCount=0;
	private int matchCount=0;
	
	public LimitedPerl5FilenameFilter(String regex, int options, int maxMatchCount) {
		super(regex, options);
	    this.maxMatchCount=maxMatchCount;
	}

	public LimitedPerl5FilenameFilter(String regex, int options) {
		super(regex, options);
	}

	public LimitedPerl5FilenameFilter(String regex) {
		super(regex);
	}

	public LimitedPerl5FilenameFilter() {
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
				// Only names the pattern accepts are counted, so non-matching names never use up
				// the limit. With a limit of 3, for example, three hits end acceptance however
				// many misses came before them.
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
