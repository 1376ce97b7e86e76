/*
 * Registers or updates a GPS device for the signed-in user by posting a multipart form through
 * Retrofit and OkHttp. upload writes an optional avatar bitmap to a PNG in the cache directory and
 * sends it with the user id, IMEI, name and optional gds_id, then reports through the completion
 * callback. A 401 hands the callback to GpsAPI certification, a 200 updates a saved list of device
 * IDs by profile status, and other statuses become error messages. HeaderInterceptor adds the
 * stored certification key to each request, and deleteFile clears the shared imageFile slot at the
 * start of each upload and in both callbacks.
 */
package jp.ne.gallenor.got.api.send_file;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ne.gallenor.got.App;
import jp.ne.gallenor.got.api.EnvelopeAPI;
import jp.ne.gallenor.got.api.GpsAPI;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.response.BaseApiResponse;
import jp.ne.gallenor.got.util.GoogleMapExtensionKt;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public class UploadGpsDeviceApi {

    private OkHttpClient okhttpClient;
    private Retrofit retrofit;

    /**
     * Path of the PNG written for the current upload, or null when there is none; only deleteFile
     * sets it back to null.
     */
    private File imageFile = null;

    /**
     * One client and Retrofit instance per object. The header interceptor runs first as an
     * application interceptor and logging runs as a network interceptor; connects and writes may
     * take 10 seconds, reads 30.
     */
    public UploadGpsDeviceApi() {


        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("OkHttp", message);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the API key out of the log
        logging.redactHeader("X-Envelope-Api-Key");

        this.okhttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addNetworkInterceptor(logging)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Lenient Gson lets the converter accept slightly malformed JSON in replies.
        this.retrofit = new Retrofit.Builder()
                .baseUrl("https://envelope.api.example")
                .client(this.okhttpClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();

    }

    /**
     * action fills the {type} path segment. The instance holds a single imageFile slot, shared by
     * every call made on it.
     */
    public void upload(Bitmap avatar, String deviceId, String name, String action, String gds_id, GpsAPI.CompletionWithJSON<Object> completion) {

        Log.d("Araki", "upload type: " + action);

        // Clears any file left by an earlier call, so an upload with a null avatar cannot attach a
        // stale image.
        deleteFile();

        UploadGpsDeviceApi.ApiDefinition api = retrofit.create(UploadGpsDeviceApi.ApiDefinition.class);

        EnvelopeAPI envelopeAPI = EnvelopeAPI.getInstance();
        User user = envelopeAPI.getUser();

        MultipartBody.Part body = null;
        if (avatar!=null){

            // The file name is fixed, so every upload overwrites the same avatar.png in the cache
            // directory.
            File root = App.Companion.getInstance().getApplicationContext().getCacheDir();

            imageFile = new File(root,"avatar.png");
            try {
                OutputStream out = new FileOutputStream(imageFile);

                // PNG is lossless, so the quality value of 100 has no effect on the output.
                avatar.compress(Bitmap.CompressFormat.PNG,100,out);
                out.flush();
                out.close();

            }catch (Exception e){

            }
        }
        // Non-null only when a bitmap was written during this call, because deleteFile nulled the
        // field first; the part goes out as form field file named avatar.png.
        if (imageFile !=null){
            body = MultipartBody.Part.createFormData("file",imageFile.getName(),RequestBody.create(MediaType.parse("image"),imageFile));
        }


        // Retrofit skips a null part, so an empty or null gds_id leaves that field out of the
        // form, and a missing avatar leaves out the file part.
        Call<BaseApiResponse<AddDeviceData>> responseCall = api.update(action,
                MultipartBody.Part.createFormData("user_id", Integer.toString(user.getUserId())),
                MultipartBody.Part.createFormData("imei", deviceId),
                MultipartBody.Part.createFormData("name", name),
                TextUtils.isEmpty(gds_id) ? null : MultipartBody.Part.createFormData("gds_id", gds_id),
                body);
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers these
        // callbacks on the main thread.
        responseCall.enqueue(new Callback<BaseApiResponse<AddDeviceData>>() {
            @Override
            public void onResponse(Call<BaseApiResponse<AddDeviceData>> call, Response<BaseApiResponse<AddDeviceData>> response) {
                // Deleting before branching removes the temporary PNG whatever the status turns
                // out to be.
                deleteFile();
                if (response.code() == 401) {   // ユーザー不正の場合認証し直し
                    // The completion is passed to certification rather than called here; the
                    // upload itself is not re-sent by this method.
                    GpsAPI.getInstance().postCertification(completion);
                } else if (response.code() == 200) {
                    if (response != null) {
                        // The body can be null; saveProfileStatus then writes the saved list back
                        // unchanged.
                        saveProfileStatus(deviceId, response.body());
                    }
                    // Success reports null, carrying no data to the caller.
                    completion.completion(null);
                } else if (response.code() == 409 || response.code() == 400) {
                    // For 400 and 409 the error body is parsed as an object with errors.message; a
                    // non-empty message is passed on as is, otherwise the OTHER_ERROR text.
                    Gson gson = new Gson();
                    Type jsonType = new TypeToken<ErrorResponse>() {
                    }.getType();
                    try {
                        ErrorResponse errorResponse = gson.fromJson(response.errorBody().charStream(), jsonType);
                        if (errorResponse != null && errorResponse.errors != null &&
                                !TextUtils.isEmpty(errorResponse.errors.message)) {
                            completion.onFailed(errorResponse.errors.message);
                        }else {
                            completion.onFailed(GpsAPI.ErrorCode.OTHER_ERROR.message);
                        }
                    } catch (JsonIOException | JsonSyntaxException e) {
                        completion.onFailed(GpsAPI.ErrorCode.OTHER_ERROR.message);
                    }
                }else {
                    // Any other status, 5xx included, gets the generic message.
                    completion.onFailed(GpsAPI.ErrorCode.OTHER_ERROR.message);
                }
            }
            @Override
            public void onFailure(Call<BaseApiResponse<AddDeviceData>> call, Throwable t) {
                deleteFile();
                // Reached only when no HTTP response arrives, such as a timeout or no connection;
                // HTTP error statuses go to onResponse.
                completion.onFailed(GpsAPI.ErrorCode.INTERNET_ERROR.message);
            }
        });

    }

    /**
     * Removes the cached PNG if present and always nulls the field, so the next request attaches a
     * file only if it writes one.
     */
    private void deleteFile(){
      if (imageFile!=null&& imageFile.exists()){
          imageFile.delete();
      }
      imageFile = null;
    }

    /**
     * Keeps a saved list of device IDs by profile status: "0" or "2" adds deviceId once, and any
     * other value, null included, removes it. E.g. saved [A, B], deviceId B, status "1" gives [A];
     * status "2" on device C gives [A, B, C].
     */
    private void saveProfileStatus(String deviceId, BaseApiResponse<AddDeviceData> addDeviceDataBaseApiResponse) {
        // Changes are made on a fresh copy, so the list returned by the getter is never modified
        // in place.
        List<String> deviceIdList = new ArrayList<>();
        List<String> tempDeviceIdList = GoogleMapExtensionKt.getSavedProfileStatusList(App.Companion.getInstance());
        if (tempDeviceIdList != null) {
            deviceIdList.addAll(tempDeviceIdList);
        }
        if (addDeviceDataBaseApiResponse != null && addDeviceDataBaseApiResponse.data != null) {
            if ("0".equals(addDeviceDataBaseApiResponse.data.profileStatus)
                    || "2".equals(addDeviceDataBaseApiResponse.data.profileStatus)) {
                if (!deviceIdList.contains(deviceId)){
                    deviceIdList.add(deviceId);
                }
            } else {
                if (deviceIdList.contains(deviceId)){
                    deviceIdList.remove(deviceId);
                }
            }
        }
        GoogleMapExtensionKt.saveProfileStatusList(App.Companion.getInstance(), deviceIdList);
    }

    /**
     * Retrofit builds the call from these annotations: the action string becomes the last path
     * segment, and the leading slash resolves the path from the host root of the base URL.
     */
    interface ApiDefinition {

        @Multipart
        @POST("/v1/gps/userdevice/{type}")
        Call<BaseApiResponse<AddDeviceData>> update(@Path("type") String     type,
                                                    @Part MultipartBody.Part user_id,
                                                    @Part MultipartBody.Part imei,
                                                    @Part MultipartBody.Part name,
                                                    @Part MultipartBody.Part gds_id,
                                                    @Part MultipartBody.Part file);
    }


    class  HeaderInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            // The token is read on every request, so a newly stored certification applies to the
            // next call. With none stored the key goes out empty, as an unknown key.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.Companion.getInstance());
            String token_certification = sharedPreferences.getString("TOKEN_CERTIFICATION", null);

            // For a request with a body, OkHttp sets Content-Type from the body itself, so the
            // multipart boundary still reaches the server.
            request = request.newBuilder()
                    .addHeader("Content-Type","multipart/form-data")
                    .addHeader("Content-Transfer-Encoding", "binary")
                    .addHeader("X-Envelope-Api-Key",token_certification == null ? "" : token_certification)
                    .build();

            return chain.proceed(request);
        }
    }

    /**
     * Gson fills profileStatus from the key of the same name inside the data object;
     * saveProfileStatus is its only reader.
     */
    class AddDeviceData {
        String profileStatus;
         public AddDeviceData(){

         }
    }

    public class ApiError {
        public int code;
        public String message;
        public  ApiError(){

        }
    }

    /**
     * Shape of a 400 or 409 error body; errors.message is the text handed to onFailed when it is
     * non-empty.
     */
    public class ErrorResponse {
        public UploadGpsDeviceApi.ApiError errors;
    }

}
