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
	// Any string containing "http" anywhere is returned unchanged. Otherwise only the page's
	// protocol and host are kept, so its path and port are dropped.
	if(foundUrl.indexOf("http") == -1){
		try {
			URL url = new URL(originalUrl);
			String prot = url.getProtocol();
			String host = url.getHost();
			
			String middle = "/";
			
			if(foundUrl.indexOf("/") == 0){
				// A leading slash already separates host and path, so none is added.
				middle = "";
			
		}
			foundUrl = prot + "://" + host + middle + foundUrl;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed page URL yields this marker string instead of an exception.
			foundUrl = "error url in rel2abs";
		}
	}
	return foundUrl;
	}
}
