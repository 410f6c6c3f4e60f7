/*
 * Lists files from the phone's public Downloads and Music folders and opens a tapped one in
 * PlayMp3. onCreate builds one display string per file into downloadsMp3List, and both the
 * ArrayAdapter and the click listener read that same list, so a tapped position maps straight back
 * to its string. On a tap, the file name is cut from that string. It is added to the Mp3SqlHelper
 * table when getMp3IdByFilename returns -1, and then passed to PlayMp3 in the "file" extra.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class DownloadsFolderListActivity extends Options{
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloads_folder_list);
		// Util is built with the application context before its static
		// printFileNameWithLastModDate is called below; the instance is not kept.
		new Util(getApplicationContext());
		ListView listView = (ListView) findViewById(R.id.list_downloads_folder);
		final ArrayList<String> downloadsMp3List = new ArrayList<String>();
		File publicDownloadsDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File musicDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// listFiles gives null for a folder that is missing or cannot be read.
		File[] dlFiles = publicDownloadsDir.listFiles();
		if (dlFiles == null) {
			dlFiles = new File[0];
		}
		for(File f: dlFiles){
			String dlFilePath = f.getAbsolutePath();
			// A Downloads entry is kept when "mp3" appears anywhere in its absolute path, so a
			// matching folder or name counts as well as the extension.
			if(dlFilePath.indexOf("mp3")!=-1){
				downloadsMp3List.add(Util.printFileNameWithLastModDate(f));
			}
			System.out.println("Downloads FIle : " + dlFilePath );
		}
		
		File[] musicFiles = musicDir.listFiles();
		if (musicFiles == null) {
			musicFiles = new File[0];
		}
		for (File f : musicFiles){
			f.getAbsolutePath();
			// Music entries are added with no name filter.
			downloadsMp3List.add(Util.printFileNameWithLastModDate(f));
			System.out.println("MUSIC DL : " + downloadsMp3List);
		}
		// Reversing puts the Music entries first, in reverse of their listFiles order, followed by
		// the Downloads entries, also reversed.
		Collections.reverse(downloadsMp3List);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, downloadsMp3List);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The file name is the text before the first " | " in the displayed string; if no
				// separator appears, the whole string is used.
				String fileName = downloadsMp3List.get(position).split(" \\| ")[0];
				Mp3SqlHelper helper = new Mp3SqlHelper(getApplicationContext());
				if( helper.getMp3IdByFilename(fileName) == -1){
					//File is not in mp3 file table, insert it
					Mp3 mp3 = new Mp3();
					mp3.setFileName(fileName);
					Toast.makeText(getApplicationContext(), " Importing File to Mp3 Scanner", Toast.LENGTH_LONG).show();
					mp3.setSourceUri("Downloads Folder Of Phone");
					helper.addFile(fileName, UUID.randomUUID().toString() , "Downloads Folder Of Phone", false);
				} else{
					System.out.println("File was already in mp3 file scanner, redirecting to playMp3");
				}
				Intent playIntent = new Intent(DownloadsFolderListActivity.this.getApplicationContext(), PlayMp3.class);
				playIntent.putExtra("file", fileName );
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				DownloadsFolderListActivity.this.startActivity(playIntent);
				
			}
		});
	}
}
