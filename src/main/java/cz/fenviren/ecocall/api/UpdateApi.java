/*
 * Declares the Retrofit GET call for checking updates and the reply fields Gson fills from its
 * JSON.
 */
package cz.fenviren.ecocall.api;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Update API interface
 */
public class UpdateApi {

    public class CheckUpdatesResponse {

        public String version;
        public String changelog;
        public String url;
    }

    public interface UpdateService {
        /**
         * The leading slash makes Retrofit resolve this path from the base URL's host root.
         */
        @GET("/vendor/ecocall_version.php")
        Call<CheckUpdatesResponse> checkUpdates();
    }
}
