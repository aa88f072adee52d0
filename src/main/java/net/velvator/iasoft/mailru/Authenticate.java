/*
 * Logs a user into the mail service by posting a UTF-8 form with login, domain and password, then
 * judges success only by whether a cookie named "Mpop" is in the cookie store. Both the client and
 * the cookie store are passed in, and login only reads the store, so the result reflects only
 * cookies the client writes into that same store. The User and domain-string overloads resolve a
 * Domain and delegate to the form-posting overload, and logout sends a GET and then empties the
 * store.
 */
package net.velvator.iasoft.mailru;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Authenticate {
	public static final String LOGIN_URL = "https://auth.mail.ru/cgi-bin/auth";
	public static final String LOGOUT_URL = "https://auth.mail.ru/cgi-bin/logout";

	private final CloseableHttpClient client;
	private final CookieStore cookies;

	public Authenticate(CloseableHttpClient client, CookieStore cookies) {
		this.client = client;
		this.cookies = cookies;
	}

	/**
	 * The assert runs only when assertions are enabled, so a non-200 reply does not by itself fail
	 * this call; the returned value comes solely from the cookie check after the response is
	 * closed.
	 */
	public boolean login(String login, Domain domain, String password) throws IOException {
        List <NameValuePair> nvps = new ArrayList <>();
        nvps.add(new BasicNameValuePair("Login", login));
        nvps.add(new BasicNameValuePair("Domain", domain.getDomain()));
        nvps.add(new BasicNameValuePair("Password", password));

        UrlEncodedFormEntity form = new UrlEncodedFormEntity(nvps, Consts.UTF_8);

        HttpPost httPost = new HttpPost(LOGIN_URL);
        httPost.setEntity(form);

        try (CloseableHttpResponse response = client.execute(httPost)) {
        	assert HttpStatus.SC_OK == response.getStatusLine().getStatusCode();

            EntityUtils.consume(response.getEntity());
        }

        return isAuthenticated();
	}

	public boolean login(User user, String password) throws IOException {
		return login(user.getLogin(), user.getDomain(), password);
	}

	/**
	 * Linear search by full domain name: "inbox.ru" matches INBOX, while "inbox" matches nothing
	 * and raises IllegalArgumentException listing the values as [mail.ru, inbox.ru, list.ru,
	 * bk.ru]. A null domain fails with NullPointerException at equals.
	 */
	public boolean login(String login, String domain, String password) throws IOException {
		Domain mailruDomain = null;
		for (Domain d : Domain.values()) {
			if (domain.equals(d.getDomain())) {
				mailruDomain = d;
				break;
			}
		}

		if (mailruDomain == null) {
			throw new IllegalArgumentException("Invalid domain: " + domain + "; valid values are "
			      + Arrays.toString(Domain.values()) + ".");
		}

		return login(login, mailruDomain, password);
	}

	/**
	 * Cookies are cleared only after the GET succeeds; an IOException is printed and swallowed,
	 * leaving the store intact, so isAuthenticated can still report true.
	 */
	public void logout() {
		try {
	        try (CloseableHttpResponse response = client.execute(new HttpGet(LOGOUT_URL))) {
	            EntityUtils.consume(response.getEntity());
	            cookies.clear();
	        }
        } catch (IOException e) {
        	System.err.println("I/O error occurred while logging out...");
        	e.printStackTrace();
        }
	}

	/**
	 * Only the cookie name is checked; its value and expiry are not inspected.
	 */
	public boolean isAuthenticated() {
		boolean authenticated = false;

		for (Cookie cookie : cookies.getCookies()) {
			if ("Mpop".equals(cookie.getName())) {
				authenticated = true;
				break;
			}
		}

		return authenticated;
	}
}
