/*
 * Parses deep-link URIs into a link type and an item id. parse chooses a handler by scheme: mycpd
 * URIs pass through unchanged, while http URIs are rewritten into the mycpd form first. The
 * constructor maps the host to a DeepLinkType and takes the first path segment as the id. Any
 * failure surfaces as IllegalArgumentException.
 */
package org.solrefen.mycpd.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper for deeplinks to CPD items, advice, hot topics etc.
 * 
 */
public class DeepLink {

	public enum DeepLinkType {
		Activity, Advice, HotTopic, CaseStudy
	}

	private static Map<String, SchemeHandler> SCHEME_HANDLERS = new HashMap<String, SchemeHandler>();
	static {
		SCHEME_HANDLERS.put("mycpd", new SchemeHandler() {
			public Uri rewrite(Uri uri) {
				return uri;
			}
		});
		SCHEME_HANDLERS.put("http", new SchemeHandler() {
			public Uri rewrite(Uri uri) {
				String realUri = "mycpd://" + uri.getPath().substring(7);
				return Uri.parse(realUri);
			};
		});
	}
	
	private static abstract class SchemeHandler {
		public abstract Uri rewrite(Uri uri); 
		public DeepLink toDeepLink(Uri uri) {
			Uri u2 = rewrite(uri);
			return new DeepLink(u2);
		}
	}

	private Uri uri;
	private DeepLinkType type;
	private String id;

	private DeepLink(Uri uri) {
		this.uri = uri;
		// mycpd://adviceID/<adviceId>
		try {
			String host = uri.getHost();
			if ("adviceID".equals(host)) {
				type = DeepLinkType.Advice;
			} else if ("activityID".equals(host)) {
				type = DeepLinkType.Activity;
			} else if ("hotTopicID".equals(host)) {
				type = DeepLinkType.HotTopic;
			} else if ("caseStudyID".equals(host)) {
				type = DeepLinkType.CaseStudy;
			} else {
				throw new IllegalArgumentException("Unknown deeplink host:"
						+ host);
			}
			// A URI with no path segment fails here, and the exception is wrapped below.
			id = uri.getPathSegments().get(0);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Bad uri", ex);
		}
	}

	public static DeepLink parse(Uri uri) {
		String scheme = uri.getScheme();
		SchemeHandler h = SCHEME_HANDLERS.get(scheme);
		// A URI without a scheme gets null here as well and is rejected as an unknown scheme.
		if (h == null) {
			throw new IllegalArgumentException("Unknown scheme");
		}
		return h.toDeepLink(uri);
	}

	public static DeepLink parse(String uri) {
		return parse(Uri.parse(uri));
	}

	public String getId() {
		return id;
	}

	public DeepLinkType getType() {
		return type;
	}

	public Uri getUri() {
		return uri;
	}
}
