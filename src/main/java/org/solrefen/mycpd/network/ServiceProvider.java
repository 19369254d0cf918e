package org.solrefen.mycpd.network;

import android.util.Log;

import c.a.a.e;
import c.l;

import okhttp3.g;
import okhttp3.x;

import org.solrefen.mycpd.network.api.ApiService;

import rx.schedulers.Schedulers;

public class ServiceProvider {
	private static ApiService service;

	/**
	 * Builds the service once and returns the same instance afterwards. If building throws, the
	 * exception is only logged, null is returned, and the next call tries again.
	 */
	public static ApiService getService() {
		if (service == null) {
			try {
				x.a_2 builder = new x.a_2();
				// The client is built with the host and sha256 pair given here.
				g p = new g.a_2()
					.a("portal.example", "sha256/VVyQ9Z8MYSSdF0WV2nFfIJ0/b1hrJoxzKwv2UFB8xLk=")
					.a();
				builder.a(p);
				x client = builder.a();

				e adapterFactory = e.a(Schedulers.io());
				// Requests resolve against the base URL, so service paths are relative to /api/.
				service = new l.a_2()
					.a(client)
					.a("https://portal.example/api/")
					.a(c.b.a.a_2.a())
					.a(adapterFactory)
					.a()
					.a(ApiService.class);
			} catch (Exception e) {
				Log.e("TEST", e.toString());
			}
		}
		return service;
	}
}
