/*
 * Sends the app's portal requests through one shared client. Each public method builds a call with
 * ServiceProvider.getService(), switches delivery to the Android main thread, and passes the
 * response to a private handler that checks the status code. A 200 leads to onSuccess, and so does
 * a 409 for the upload, download and delete calls. Other statuses go through dispatchHttpError,
 * which expires the session on a 401; the account update and logout handlers report false instead.
 * Each request has a static reporter that turns a thrown failure into an ErrorType for onError.
 * Authenticated calls read the token and e-mail from the LoginManager at the moment they are made.
 */
package org.solrefen.mycpd.network;

import android.content.Context;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.models.FileIndexMetadata;
import org.solrefen.mycpd.models.FileMetadata;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.responses.DeleteFileResponse;
import org.solrefen.mycpd.network.responses.GetFileResponse;
import org.solrefen.mycpd.network.responses.GetRemindersResponse;
import org.solrefen.mycpd.network.responses.GetSendEmailResponse;
import org.solrefen.mycpd.network.responses.LoginResponse;
import org.solrefen.mycpd.network.responses.PutFileResponse;
import org.solrefen.mycpd.network.responses.RequiredUpdateResponse;
import org.solrefen.mycpd.network.responses.TermsResponse;
import org.solrefen.mycpd.utils.AppUtils;

import com.google.gson.Gson;

import retrofit2.Response;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApiClient {
	/**
	 * Created lazily by getInstance and kept for the life of the process, with no reset, so the
	 * first caller's context decides which LoginManager is used.
	 */
	private static ApiClient instance;
	/**
	 * Supplies the token and e-mail for authenticated calls, and is told to expire the session
	 * when a 401 arrives.
	 */
	private LoginManager session;

	private ApiClient(Context context) {
		// Only the LoginManager is kept, not the context itself.
		session = CpdManager.getInstance(context).getLoginManager();
	}

	/**
	 * Maps a content section to its path relative to the API base URL; ABOUT is the one path
	 * outside gmp/.
	 */
	private static String pathFor(HtmlCache.HtmlSection section) {
		switch (section) {
			case COMMUNICATION:
				return "gmp/communication";
			case ABOUT:
				return "about";
			case KNOWLEDGE:
				return "gmp/knowledge";
			case OVERVIEW:
				return "gmp/overview";
			case SAFETY:
				return "gmp/safety";
			case TRUST:
				return "gmp/trust";
		}
		// Reached only when the section matches none of the cases above.
		return "";
	}

	/**
	 * Later calls return the cached instance and ignore their context argument.
	 */
	public static ApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new ApiClient(context);
		}
		return instance;
	}

	/**
	 * Turns a failed status into an HttpResponse error carrying the code; for example, a 404 gives
	 * HttpResponse with getHttpCode() of 404. callback may be null: onAccountUpdated and
	 * onLoggedOut pass null so that only the session side effect happens, and they report false
	 * themselves.
	 */
	private void dispatchHttpError(Response request, ResultCallback callback) {
		ApiException e = ApiException.forHttpStatus(request.code());
		// An unauthorized response ends the session.
		if (e.type.isUnauthorized()) {
			session.expireSession();
		}

		if (callback != null) {
			callback.onError(e.type);
		}
	}

	/**
	 * Unauthenticated: no token or e-mail is sent. The call runs on the io scheduler that
	 * ServiceProvider sets on its call adapter, and observeOn moves the handlers onto the main
	 * thread so callbacks may touch the UI.
	 */
	public void fetchTerms(final ResultCallback<TermsResponse> callback) {
		ServiceProvider.getService().getTerms()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(request -> onTermsResponse(callback, request)),
				(e -> reportNetworkError(callback, e))
			);
	}
	/**
	 * On 200 the deserialized body is handed over as it is.
	 */
	private void onTermsResponse(final ResultCallback<TermsResponse> callback, Response<TermsResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(request.body());
		}
	}
	/**
	 * Any exception raised by the call, such as a lost connection or a failed certificate pin, is
	 * reported as Network, and the Throwable itself is dropped.
	 */
	private static void reportNetworkError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void fetchHotTopics(final ResultCallback<String> callback) {
		ServiceProvider.getService().getHotTopic()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(request -> onTextParsed(callback, request)),
				(e -> reportHotTopicsError(callback, e))
			);
	}
	/**
	 * Reads the whole body into one string. An IOException while reading is reported as Parsing;
	 * onTextBody reports the same failure as Network.
	 */
	private void onTextParsed(final ResultCallback<String> callback, Response<ResponseBody> r) {
		if (r.code() != 200) {
			dispatchHttpError(r, callback);
			return;
		}

		String text;
		try {
			text = r.body().string();
		} catch (IOException e) {
			callback.onError(ApiException.ErrorType.Parsing);
			return;
		}
		callback.onSuccess(text);
	}
	private static void reportHotTopicsError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void fetchEmailNotifications(final ResultCallback<Boolean> callback) {
		// The result passed on is the body's sendEmails flag, not the whole response.
		ServiceProvider.getService().getEmailNotifications(session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onSendEmail(callback, r)),
				(e -> reportHttpError(callback, e))
			);
	}
	private void onSendEmail(final ResultCallback<Boolean> callback, Response<GetSendEmailResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			GetSendEmailResponse body = request.body();
			callback.onSuccess(body.sendEmails);
		}
	}
	/**
	 * Failures thrown by this call are reported as HttpResponse rather than Network, as they are
	 * for the reminder calls and setEmailNotifications.
	 */
	private static void reportHttpError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.HttpResponse);
	}

	public void fetchReminders(final ResultCallback<List<Reminder>> callback) {
		ServiceProvider.getService().getReminders(session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(request -> onRemindersResponse(callback, request)),
				(e -> reportRemindersError(callback, e))
			);
	}
	private void onRemindersResponse(final ResultCallback<List<Reminder>> callback, Response<GetRemindersResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			GetRemindersResponse body = request.body();
			// The callback gets the reminders list exactly as it was deserialized.
			callback.onSuccess(body.reminders);
		}
	}
	private static void reportRemindersError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.HttpResponse);
	}
	/**
	 * The date is sent as the string from AppUtils.formatIsoDate, and message goes along unchanged.
	 */
	public void addReminder(String reminderId, String message, Date date, final ResultCallback<Void> callback) {
		// Goes through the service's updateReminder call, keyed by reminderId; the session's token
		// and e-mail are read now, at call time.
		ServiceProvider.getService().updateReminder(reminderId, session.getToken(), session.getEmail(), message, AppUtils.formatIsoDate(date))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onReminderAdded(callback, r)),
				(e -> reportReminderAddError(callback, e))
			);
	}
	/**
	 * With a Void body only the status matters, so success delivers null.
	 */
	private void onReminderAdded(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportReminderAddError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.HttpResponse);
	}
	/**
	 * Deletes the reminder of the activity with the session's token and email.
	 */
	public void deleteReminder(String activityId, final ResultCallback<Void> callback) {
		ServiceProvider.getService().deleteReminder(activityId, session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onReminderDeleted(callback, r)),
				(e -> reportReminderDeleteError(callback, e))
			);
	}
	private void onReminderDeleted(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportReminderDeleteError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.HttpResponse);
	}
	public void setEmailNotifications(boolean enabled, final ResultCallback<Void> callback) {
		// enabled is sent after the token and e-mail.
		ServiceProvider.getService().setEmailNotifications(session.getToken(), session.getEmail(), enabled)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onEmailNotificationsSet(callback, r)),
				(e -> reportEmailNotificationsError(callback, e))
			);
	}
	private void onEmailNotificationsSet(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportEmailNotificationsError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.HttpResponse);
	}
	public void resetNotifications(final ResultCallback<Void> callback) {
		// Unlike the other notification calls, a failure thrown here is reported as Network.
		ServiceProvider.getService().resetNotifications(session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onNotificationsReset(callback, r)),
				(e -> reportResetError(callback, e))
			);
	}
	private void onNotificationsReset(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportResetError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void registerDevice(String registrationId, final ResultCallback<Void> callback) {
		// The platform is always the literal android, and registrationId goes along unchanged.
		ServiceProvider.getService().addNotificationDevice(session.getToken(), "android", session.getEmail(), registrationId)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onDeviceRegistered(callback, r)),
				(e -> reportDeviceError(callback, e))
			);
	}
	private void onDeviceRegistered(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportDeviceError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	/**
	 * Fetches from the portal's root rather than a path under the API base.
	 */
	public void checkForUpdates(ResultCallback<RequiredUpdateResponse> callback) {
		ServiceProvider.getService().getUrl("/updates/updates.json")
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onRequiredUpdate(callback, r)),
				(e -> reportUpdateError(callback, e))
			);
	}
	/**
	 * On 200 the body arrives already deserialized as RequiredUpdateResponse.
	 */
	private void onRequiredUpdate(final ResultCallback<RequiredUpdateResponse> callback, Response<RequiredUpdateResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(request.body());
		}
	}
	private static void reportUpdateError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}

	/**
	 * Only this request sets .subscribeOn(Schedulers.io()) explicitly before switching for delivery.
	 */
	public void getSectionContent(HtmlCache.HtmlSection section, final ResultCallback<String> callback) {
		// The request path comes from pathFor.
		ServiceProvider.getService().getByPath(pathFor(section))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onTextBody(callback, r)),
				(e -> reportTextError(callback, e))
			);
	}
	/**
	 * Works like onTextParsed, except that a failed body read is reported as Network.
	 */
	private void onTextBody(final ResultCallback<String> callback, Response<ResponseBody> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			String s;
			try {
				s = request.body().string();
			} catch (IOException e) {
				callback.onError(ApiException.ErrorType.Network);
				return;
			}
			callback.onSuccess(s);
		}
	}
	private static void reportTextError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void fetchFileIndex(final ResultCallback<FileIndexMetadata> callback) {
		// The result is the account's file index, deserialized as FileIndexMetadata.
		ServiceProvider.getService().getFileIndex(session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onFileIndex(callback, r)),
				(e -> reportFileIndexError(callback, e))
			);
	}
	private void onFileIndex(final ResultCallback<FileIndexMetadata> callback, Response<FileIndexMetadata> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(request.body());
		}
	}
	private static void reportFileIndexError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void uploadFile(String fileName, Long version, byte[] fileData, final ResultCallback<PutFileResponse> callback) {
		MediaType mediaType = MediaType.parse("application/octet-stream");
		// Wraps fileData as an application/octet-stream part whose form field name is the literal
		// multipart/form-data and whose filename is fileName; version goes as a separate parameter
		// beside the name.
		MultipartBody.Part part = MultipartBody.Part.createFormData("multipart/form-data", fileName, RequestBody.create(mediaType, fileData));
		ServiceProvider.getService().putFile(session.getToken(), session.getEmail(), fileName, version, part)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onFileUploaded(callback, r)),
				(e -> reportUploadError(callback, e))
			);
	}
	/**
	 * Both 200 and 409 count as success. A 409 gives conflict true with fileMetadata parsed from
	 * the error body by conflictMetadata, which may be null. A 200 gives conflict false with the
	 * response's own metadata.
	 */
	private void onFileUploaded(final ResultCallback<PutFileResponse> callback, Response<FileMetadata> request) {
		if (request.code() != 200 && request.code() != 409) {
			dispatchHttpError(request, callback);
		} else {
			PutFileResponse putResponse = new PutFileResponse();
			putResponse.fileMetadata = request.code() == 409 ? conflictMetadata(request) : request.body();
			putResponse.conflict = request.code() == 409;
			callback.onSuccess(putResponse);
		}
	}
	private static void reportUploadError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}

	/**
	 * @param callback Is called with response raw binary response data
	 */
	public void downloadFile(String fileName, long version, final ResultCallback<GetFileResponse> callback) {
		// version is a primitive long here, where uploadFile takes a Long.
		ServiceProvider.getService().getFile(session.getToken(), session.getEmail(), fileName, version)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onFileDownloaded(callback, r)),
				(e -> reportDownloadError(callback, e))
			);
	}
	/**
	 * If reading the body fails, the failure is reported as a network error.
	 */
	private void onFileDownloaded(final ResultCallback<GetFileResponse> callback, Response<ResponseBody> request) {
		if (request.code() != 200 && request.code() != 409) {
			dispatchHttpError(request, callback);
		} else {
			GetFileResponse resp = new GetFileResponse();
			try {
				// On 409 only fileMetadata is set and data stays unset; on 200 only data is filled
				// with the body's bytes. Callers must check conflict to know which field holds the
				// result.
				if (request.code() == 409) resp.fileMetadata = conflictMetadata(request);
				else resp.data = request.body().bytes();
			} catch (IOException e) {
				e.printStackTrace();
				callback.onError(ApiException.ErrorType.Network);
				return;
			}
			resp.conflict = request.code() == 409;
			callback.onSuccess(resp);
		}
	}
	private static void reportDownloadError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void deleteFile(String fileName, long version, final ResultCallback<DeleteFileResponse> callback) {
		ServiceProvider.getService().deleteFile(session.getToken(), session.getEmail(), fileName, version)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onFileDeleted(callback, r)),
				(e -> reportDeleteError(callback, e))
			);
	}
	/**
	 * Mirrors onFileUploaded: a 409 gives conflict true with the server's metadata from the error
	 * body, and a 200 gives the response metadata.
	 */
	private void onFileDeleted(final ResultCallback<DeleteFileResponse> callback, Response<FileMetadata> request) {
		if (request.code() != 200 && request.code() != 409) {
			dispatchHttpError(request, callback);
		} else {
			DeleteFileResponse deleteResponse = new DeleteFileResponse();
			deleteResponse.fileMetadata = request.code() == 409 ? conflictMetadata(request) : request.body();
			deleteResponse.conflict = request.code() == 409;
			callback.onSuccess(deleteResponse);
		}
	}
	/**
	 * On a 409 the server sends its current metadata of the file as the error body; null if it
	 * can't be read.
	 */
	private static FileMetadata conflictMetadata(Response<?> response) {
		try {
			// Retrofit keeps the body of a status outside 2xx in errorBody(), not body(), so the
			// 409 payload has to be read from there; a new Gson is built on each call.
			return new Gson().fromJson(response.errorBody().string(), FileMetadata.class);
		} catch (IOException e) {
			return null;
		}
	}
	private static void reportDeleteError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void register(String email, String password, final ResultCallback<LoginResponse> callback) {
		// Sends the address and password without a session token; the reply is a LoginResponse, as
		// for login.
		ServiceProvider.getService().register(email, password)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onRegisterResponse(callback, r)),
				(e -> reportRegisterError(callback, e))
			);
	}
	private void onRegisterResponse(final ResultCallback<LoginResponse> callback, Response<LoginResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			LoginResponse login = request.body();
			// This branch runs only on 200, so success is always set to true; body() returns the
			// same object, so the flag reaches the callback.
			login.success = (request.code() == 200);
			callback.onSuccess(request.body());
		}
	}
	private static void reportRegisterError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void login(String email, String password, final ResultCallback<LoginResponse> callback) {
		// The address and password are sent without a session token.
		ServiceProvider.getService().login(email, password)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onLoginResponse(callback, r)),
				(e -> reportLoginError(callback, e))
			);
	}
	/**
	 * The server's own success flag is handed on: it refuses a login with success false.
	 */
	private void onLoginResponse(final ResultCallback<LoginResponse> callback, Response<LoginResponse> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(request.body());
		}
	}
	private static void reportLoginError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	/**
	 * Sends the new e-mail address, with no new password. changePassword fills the other slot, the
	 * new password, instead.
	 */
	public void changeEmail(String email, String password, String newEmail, final ResultCallback<Boolean> callback) {
		updateAccount(email, password, null, newEmail, callback);
	}
	public void changePassword(String email, String password, String newPassword, final ResultCallback<Boolean> callback) {
		// Passes null for the new e-mail, so only the password changes.
		updateAccount(email, password, newPassword, null, callback);
	}
	private void updateAccount(String email, String password, String newPassword, final String newEmail, final ResultCallback<Boolean> callback) {
		// The service takes newEmail before newPassword, the reverse of this method's own
		// parameter order; swapping them would send a password as the address.
		ServiceProvider.getService().updateAccount(email, password, newEmail, newPassword)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onAccountUpdated(callback, r)),
				(e -> reportAccountUpdateError(callback, e))
			);
	}
	/**
	 * A failed status is not an error for the caller: dispatchHttpError gets a null callback, so
	 * it only expires the session on a 401, and the caller receives false. Only thrown failures
	 * reach onError, as Network.
	 */
	private void onAccountUpdated(final ResultCallback<Boolean> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, null);
			callback.onSuccess(false);
		} else {
			callback.onSuccess(true);
		}
	}
	private static void reportAccountUpdateError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	/**
	 * Logs the current token out on the server. A 200 means true, and any other status means
	 * false.
	 */
	public void logout(final ResultCallback<Boolean> callback) {
		ServiceProvider.getService().logout(session.getToken(), session.getEmail())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onLoggedOut(callback, r)),
				(e -> reportLogoutError(callback, e))
			);
	}
	private void onLoggedOut(final ResultCallback<Boolean> callback, Response<Void> request) {
		if (request.code() != 200) {
			// As in onAccountUpdated, a 401 still expires the session locally before false is
			// delivered.
			dispatchHttpError(request, null);
			callback.onSuccess(false);
		} else {
			callback.onSuccess(true);
		}
	}
	private static void reportLogoutError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	public void requestPasswordReset(String email, final ResultCallback<Void> callback) {
		// Needs only the address; no session token is sent.
		ServiceProvider.getService().requestPasswordReset(email)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(r -> onSimpleAck(callback, r)),
				(e -> reportAckError(callback, e))
			);
	}
	private void onSimpleAck(final ResultCallback<Void> callback, Response<Void> request) {
		if (request.code() != 200) {
			dispatchHttpError(request, callback);
		} else {
			callback.onSuccess(null);
		}
	}
	private static void reportAckError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
	/**
	 * Reads the advice list as plain text.
	 */
	public void fetchAdvice(final ResultCallback<String> callback) {
		ServiceProvider.getService().getAdvice()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				(request -> onAdviceText(callback, request)),
				(e -> reportAdviceError(callback, e))
			);
	}
	/**
	 * Handles the body the same way as onTextParsed: a failed read is reported as Parsing, not
	 * Network.
	 */
	private void onAdviceText(final ResultCallback<String> callback, Response<ResponseBody> r) {
		if (r.code() != 200) {
			dispatchHttpError(r, callback);
			return;
		}

		String text;
		try {
			text = r.body().string();
		} catch (IOException e) {
			callback.onError(ApiException.ErrorType.Parsing);
			return;
		}
		callback.onSuccess(text);
	}
	private static void reportAdviceError(ResultCallback callback, Throwable e) {
		callback.onError(ApiException.ErrorType.Network);
	}
}
