/*
 * Wipes the app's stored files: it deletes each entry in the internal files directory, then
 * truncates the Mp3SqlHelper table and returns a status message.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;

import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.io.File;

public class EraseAllMp3s {
	public Context context;
	public EraseAllMp3s(Context context) {
		this.context = context;
	}
	
	public String execute(){
				
		int delCount = 0;
		File filesDir = context.getFilesDir();
		String out;
		if( filesDir != null && filesDir.isDirectory()){
			String [] children = filesDir.list();
			for( int i =0; i < children.length; i++){
				File delFile = new File(filesDir, children[i]);
				delFile.delete();
				// The count rises whether or not delete succeeds, so it reports the entries tried.
				delCount++;
			}
			out = "DELETED ALL " + delCount + " FILES";
		} else {
			out = "FILES DIR NOT A DIR ";
		}
		// The table is truncated on both branches, even when the directory check fails.
		Mp3SqlHelper db = new Mp3SqlHelper(context);
		db.truncate();
		return out;
	}
}
