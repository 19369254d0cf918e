package org.solrefen.mycpd.network;

import android.util.Log;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.solrefen.mycpd.network.api.ApiService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.schedulers.Schedulers;

public class ServiceProvider {
	private static ApiService service;
	private static String serviceUrl;

	/**
	 * The portal's address: the system property mycpd.portal, https://portal.example/ by default.
	 */
	public static String getPortalUrl() {
		return System.getProperty("mycpd.portal", "https://portal.example/");
	}

	/**
	 * Builds the service once for the portal's address and returns the same instance afterwards. If
	 * building throws, the exception is only logged, null is returned, and the next call tries again.
	 */
	public static ApiService getService() {
		if (service == null || !getPortalUrl().equals(serviceUrl)) {
			try {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				// The client is built with the host and sha256 pair given here.
				CertificatePinner p = new CertificatePinner.Builder()
					.add("portal.example", "sha256/VVyQ9Z8MYSSdF0WV2nFfIJ0/b1hrJoxzKwv2UFB8xLk=")
					.build();
				builder.certificatePinner(p);
				OkHttpClient client = builder.build();

				RxJavaCallAdapterFactory adapterFactory = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());
				// Requests resolve against the base URL, so service paths are relative to /api/.
				service = new Retrofit.Builder()
					.client(client)
					.baseUrl(getPortalUrl() + "api/")
					.addConverterFactory(GsonConverterFactory.create())
					.addCallAdapterFactory(adapterFactory)
					.build()
					.create(ApiService.class);
				serviceUrl = getPortalUrl();
			} catch (Exception e) {
				Log.e("TEST", e.toString());
			}
		}
		return service;
	}
}
