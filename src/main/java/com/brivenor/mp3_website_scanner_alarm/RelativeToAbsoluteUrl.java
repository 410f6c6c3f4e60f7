package com.brivenor.mp3_website_scanner_alarm;

import java.net.MalformedURLException;
import java.net.URL;

public class RelativeToAbsoluteUrl {
	String originalUrl;
	public RelativeToAbsoluteUrl(String o){
			originalUrl = o;
	}
	
	public String ensureAbsoluteUrl(final String foundUrl1){
		String foundUrl = foundUrl1;
	// Any string containing "http" anywhere is returned unchanged. Otherwise the link is
	// resolved against the whole page url, as a browser does.
	if(foundUrl.indexOf("http") == -1){
		try {
			foundUrl = new URL(new URL(originalUrl), foundUrl).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed page URL yields this marker string instead of an exception.
			foundUrl = "error url in rel2abs";
		}
	}
	return foundUrl;
	}
}
