package cz.fenviren.ecocall.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Api Manager
 *
 * This class initialize Apis and return services of each Api
 */
public class ApiManager {
    public static Retrofit retrofit;

    public static UpdateApi.UpdateService updateApi;

    /**
     * Update server's address; a run may point it at another server before init().
     */
    public static String baseUrl = "https://www.updates.example/";

    /**
     * Must run before updateApi is used; both fields stay null until then.
     */
    public static void init() {
            // Lenient parsing accepts loosely formed JSON from the update endpoint.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            updateApi = retrofit.create(UpdateApi.UpdateService.class);
    }


}
