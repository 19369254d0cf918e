/*
 * Declares the app's HTTP API as a Retrofit interface in which every method returns an RxJava
 * Observable wrapping a Retrofit Response. No request goes out until something subscribes, and the
 * caller reads the status code itself, because the Response wrapper also carries non-success
 * replies. Registration, login and account updates send credentials as form fields in the request
 * body. Most other calls identify the user with sessionToken and email query parameters. Replies
 * are converted into the response models, left as a raw ResponseBody, or dropped with Void.
 */
package org.solrefen.mycpd.network.api;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.solrefen.mycpd.models.FileIndexMetadata;
import org.solrefen.mycpd.models.FileMetadata;
import org.solrefen.mycpd.network.responses.GetRemindersResponse;
import org.solrefen.mycpd.network.responses.GetSendEmailResponse;
import org.solrefen.mycpd.network.responses.LoginResponse;
import org.solrefen.mycpd.network.responses.RequiredUpdateResponse;
import org.solrefen.mycpd.network.responses.TermsResponse;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

/**
 * Relative paths are resolved against the base URL of the Retrofit instance that builds this
 * interface.
 */
public interface ApiService {

    /**
     * The body stays a raw ResponseBody, so the subscriber reads it and must close it.
     */
    @GET("advice/")
    Observable<Response<ResponseBody>> getAdvice();

    /**
     * Only the status code matters here, since Void discards any body.
     */
    @GET("user/forgot")
    Observable<Response<Void>> requestPasswordReset(@Query("email") String email);

    /**
     * The fields travel URL-encoded in the request body, which keeps the password out of the URL.
     */
    @FormUrlEncoded
    @POST("user/login")
    Observable<Response<LoginResponse>> login(@Field("email") String userEmail,
                                @Field("password") String userPassword);

    /**
     * The id is inserted into the path and URL-encoded by Retrofit, and the session token and
     * email follow as query parameters.
     */
    @DELETE("reminder/{id}")
    Observable<Response<Void>> deleteReminder(@Path("id") String id,
                                    @Query("sessionToken") String sessionToken,
                                    @Query("email") String email);

    /**
     * version is a primitive long, so it is always written to the query.
     */
    @DELETE("file/")
    Observable<Response<FileMetadata>> deleteFile(@Query("sessionToken") String sessionToken,
                                        @Query("email") String userEmail,
                                        @Query("fileName") String filename,
                                        @Query("version") long version);

    @Multipart
    @PUT("file")
    Observable<Response<FileMetadata>> putFile(@Query("sessionToken") String sessionToken,
                                            @Query("email") String email,
                                            @Query("filename") String filename,
                                            @Query("version") Long version,
                                            @Part MultipartBody.Part upload_file);

    /**
     * The current password goes as oldPassword together with the new email and password.
     */
    @FormUrlEncoded
    @POST("user/update")
    Observable<Response<Void>> updateAccount(@Field("email") String userEmail,
                                @Field("oldPassword") String currentPassword,
                                @Field("newEmail") String newEmail,
                                @Field("newPassword") String newPassword);

    /**
     * The message and date go as query parameters rather than as a body, and Retrofit URL-encodes
     * them.
     */
    @POST("reminder/{id}")
    Observable<Response<Void>> updateReminder(@Path("id") String id,
                                                              @Query("sessionToken") String sessionToken,
                                                              @Query("email") String email,
                                                              @Query("message") String message,
                                                              @Query("date") String date);

    /**
     * The boolean is written into the query as true or false.
     */
    @POST("notifications/sendEmails")
    Observable<Response<Void>> setEmailNotifications(@Query("sessionToken") String sessionToken,
                                           @Query("email") String email,
                                           @Query("sendEmails") boolean sendEmails);

    @GET("hotTopic/")
    Observable<Response<ResponseBody>> getHotTopic();

    @GET
    Observable<Response<RequiredUpdateResponse>> getUrl(@Url String endpoint);

    @FormUrlEncoded
    @POST("user/register")
    Observable<Response<LoginResponse>> register(@Field("email") String email,
                                   @Field("password") String password);

    @GET("file/")
    Observable<Response<ResponseBody>> getFile(@Query("sessionToken") String sessionToken,
                                 @Query("email") String email,
                                 @Query("fileName") String fileName,
                                 @Query("version") long version);

    /**
     * Registers a push token for the given device type against the account.
     */
    @POST("notifications/add")
    Observable<Response<Void>> addNotificationDevice(@Query("sessionToken") String sessionToken,
                                           @Query("deviceType") String deviceType,
                                           @Query("email") String email,
                                           @Query("pushToken") String pushToken);

    @GET("terms/")
    Observable<Response<TermsResponse>> getTerms();

    /**
     * With encoded set to true, slashes in path are not escaped, so one value can span several
     * segments. For example, "a/b" requests a/b under the base URL.
     */
    @GET("{path}")
    Observable<Response<ResponseBody>> getByPath(@Path(value = "path", encoded = true) String path);

    /**
     * Logout is a GET that carries the session token and email.
     */
    @GET("user/logout")
    Observable<Response<Void>> logout(@Query("sessionToken") String sessionToken,
                              @Query("email") String email);

    @GET("file/index")
    Observable<Response<FileIndexMetadata>> getFileIndex(@Query("sessionToken") String sessionToken,
                                 @Query("email") String email);

    @DELETE("notifications/reset")
    Observable<Response<Void>> resetNotifications(@Query("sessionToken") String sessionToken,
                                        @Query("email") String email);

    @GET("reminder/")
    Observable<Response<GetRemindersResponse>> getReminders(@Query("sessionToken") String sessionToken,
                                        @Query("email") String email);

    @GET("notifications/sendEmails")
    Observable<Response<GetSendEmailResponse>> getEmailNotifications(@Query("sessionToken") String sessionToken,
                                                     @Query("email") String email);

}
