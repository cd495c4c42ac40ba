/*
 * Downloads and parses on a background thread, then hands the result to the engine on the main
 * thread in onPostExecute. Null stands for every kind of failure, so the engine has one error path
 * whether the connection, the read or the JSON parse went wrong.
 */
package pl.weldevo.netigenapi;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads the games list and parses it into AppInfo entries. The engine gets the list through
 * xmlLoaded, or xmlLoadError when the download or the parsing fails.
 */
class DownloadXmlTask extends AsyncTask<String, Void, List<AppInfo>> {

    @Override
    protected List<AppInfo> doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The connect and the read each wait at most 10 seconds, after which the exception
            // path returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                AppInfo[] appInfos = new Gson().fromJson(reader, AppInfo[].class);
                // Gson returns null for an empty body, which is then handled like any other
                // failure.
                return appInfos == null ? null : Arrays.asList(appInfos);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AnalyticsManager.logError(this, "games list: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AppInfo> result) {
        WeldevoApiEngine engine = WeldevoApiEngine.getInstance();
        if (result == null) {
            engine.xmlLoadError();
        } else {
            engine.xmlLoaded(result);
        }
    }
}
