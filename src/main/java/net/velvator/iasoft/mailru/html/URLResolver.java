/*
 * Declares how blog addresses map to normal and mobile file names, how post addresses become Post
 * objects and tag names become Tag objects, and how raw HTTP responses are fetched; fetching can
 * fail through download, missing-page, cancellation, protocol and parse exceptions.
 */
package net.velvator.iasoft.mailru.html;

import java.io.IOException;
import java.text.ParseException;

import net.velvator.iasoft.mailru.CancelledException;
import net.velvator.iasoft.mailru.DownloadException;
import net.velvator.iasoft.mailru.PageNotFoundException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;

public interface URLResolver {

	String getNormalFile(String blogURL);

	String getMobileFile(String blogURL);

	Post resolvePost(String postURL) throws ClientProtocolException, IOException, CancelledException,
			DownloadException, PageNotFoundException, ParseException;

	Tag resolveTag(String t);

	CloseableHttpResponse getContents(String URL) throws ClientProtocolException, IOException, CancelledException,
			DownloadException, PageNotFoundException;

}
