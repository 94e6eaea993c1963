/*
 * Holds the playback rights of one downloaded content item: a play count, start and end times in
 * milliseconds, the content id and whether the rights change after first play. isValid checks
 * these against the secure clock from HSSClockManager, and toString prints them along with that
 * result.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HSSDownloadRights implements Serializable {
	
	private static final long serialVersionUID = 2480488014252735898L;
	
	/**
	 * -1 marks an unset value. A negative start or end counts as unbounded, and a count of -1 is
	 * nonzero, so it passes the count check.
	 */
	private int mCount = -1;
	private long mStartDate = -1;
	private long mEndDate = -1;
	private String mContentId = null;
	private boolean mWillChangeAfterPlay = false;
	
	public HSSDownloadRights(int count, long startDate, long endDate, 
			String contentId, boolean willChangeAfterPlay){
		mCount = count;
		mStartDate = startDate;
		mEndDate = endDate;
		mContentId = contentId;
		mWillChangeAfterPlay = willChangeAfterPlay;
	}
	
	public String getContentId() {
		return mContentId;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public long getEndDate() {
		return mEndDate;
	}
	
	public long getStartDate() {
		return mStartDate;
	}
	
	public boolean isValid(){
		long secured = -1;
		try {
			secured = HSSClockManager.getInstance().getSecureTimeMillis();
		} catch (Exception e) {
			// If the secure time cannot be read, the rights are treated as valid.
			return true;
		}
		// The count must not be zero, the start must be before the secure time and the end after
		// it. Example: with start 1000, end 5000 and secure time 3000 the result is true; with
		// secure time 6000 it is false.
		if(mCount != 0 && 
			(mStartDate < 0 || mStartDate < secured) &&
			(mEndDate < 0 || mEndDate > secured)){
			return true;
		}
		return false;
	}
	
	public String toString(){
		DateFormat f = DateFormat.getDateTimeInstance();
		// Dates print in GMT, so an unset -1 date prints as one millisecond before the epoch.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
	 	return new StringBuffer().append("count : ")
	 				.append(mCount)
	 				.append("\n")
	 				.append("start date : ")
	 				.append(f.format(new Date(mStartDate)))
	 				.append("\n")
	 				.append("end date : ")
	 				.append(f.format(new Date(mEndDate)))
	 				.append("\n")
	 				.append("will change after play : ")
	 				.append(mWillChangeAfterPlay)
	 				.append("\n")
	 				.append("content id is : ")
	 				.append(mContentId)
	 				.append("\n")
	 				.append("valid : ")
	 				.append(isValid())
	 				.append("\n").toString();
	}
	
	public boolean willChangeAfterFirstPlay(){
		return mWillChangeAfterPlay;
	}
}
