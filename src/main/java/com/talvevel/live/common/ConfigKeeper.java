/*
 * Holds the list of background image addresses the app shows. The list is filled from a JSON
 * config downloaded over HTTP or, if that yields nothing, from the bundled config.json asset.
 * initConfig starts an AsyncTask that downloads and parses the config in the background. Its
 * onPostExecute, on the main thread, purges matching cached files and appends the parsed
 * addresses. The single instance lives in a holder class, and an empty list plus the fetching flag
 * decide whether a new fetch starts.
 */
package com.talvevel.live.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvevel.live.R;
import com.talvevel.live.http.json.ConfigJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Keeps application's data
 */
public class ConfigKeeper {

    /**
     * Replaced on every getInstance call, so it holds whichever context was passed last. The
     * background task reads it for the config link string, and the asset loader reads it for
     * assets.
     */
    private Context context;

    /**
     * Filled by saveImages and addBackgroundImage and returned as is by getBackgroundImages, so
     * callers see and can change this list directly. An empty list is what lets initConfig fetch.
     */
    private List<Uri> backgroundImages = new LinkedList<>();

    /**
     * Set on the main thread while a fetch runs, so that a second call starts no other.
     */
    private boolean fetching;

    public static ConfigKeeper getInstance(Context context) {
        ConfigKeeperHolder.HOLDER_INSTANCE.context = context;

        return ConfigKeeperHolder.HOLDER_INSTANCE;
    }

    public List<Uri> getBackgroundImages() {
        return backgroundImages;
    }

    public void addBackgroundImage(Uri pickedImage) {
        backgroundImages.add(pickedImage);
    }

    /**
     * Fetches only while no images are held and no fetch is running.
     */
    public void initConfig() {
        // Example: with two images already held, or while a fetch is pending, the call does
        // nothing. Only an empty list with no fetch running starts one.
        if (backgroundImages.size() == 0 && !fetching) {
            fetching = true;
            initConfigFromInternet();
        }
    }

    private void initConfigFromInternet() {
        AsyncTask<Void, Integer, ConfigJson> task = new AsyncTask<Void, Integer, ConfigJson>() {

            @Override
            protected ConfigJson doInBackground(Void... voids) {
                try {
                    URL url = new URL(context.getString(R.string.json_config_link));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 60 * 1000 ms gives one minute to connect. Any failure in connecting, reading
                    // or parsing is caught below and yields null.
                    conn.setConnectTimeout(60 * 1000);

                    BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    StringBuilder response = new StringBuilder();

                    // readLine drops line breaks, so the lines are joined without them before the
                    // whole text is parsed as JSON.
                    while ((line = input.readLine()) != null) {
                        response.append(line);
                    }

                    input.close();

                    ObjectMapper objectMapper = new ObjectMapper();
                    return objectMapper.readValue(response.toString(), ConfigJson.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onPostExecute(ConfigJson jsonContent) {
                super.onPostExecute(jsonContent);
                // Cleared before either branch runs, so a later initConfig can fetch again, also
                // after a failed download.
                fetching = false;

                if (jsonContent != null) {

                    if (jsonContent.getImagesForRemoving() != null) {
                        removeCachedImages(jsonContent.getImagesForRemoving());
                    }

                    saveImages(jsonContent);
                } else {
                    // Null means the download or parse failed, so the bundled asset supplies the
                    // images instead.
                    initConfigLocally();
                }
            }
        };
        task.execute();
    }

    private void removeCachedImages(final List<String> imagesForRemoving) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A set, so duplicate entries in the removal list produce one key and are matched
                // only once per file.
                Set<String> images = new HashSet<>();

                for (String image : imagesForRemoving) {
                    images.add(CryptoUtil.getMD5String(image));
                }

                if (images.size() > 0) {
                    // Each file is compared with the key CryptoUtil.getMD5String gave for every
                    // listed entry. A file whose name starts with any key is deleted.
                    File file = getCacheDirectory();
                    File[] files = file.listFiles();

                    // listFiles returns null when the directory can't be read
                    if (files == null) {
                        return null;
                    }

                    for (File imageFile : files) {

                        for (String image : images) {
                            if (imageFile.getName().startsWith(image)) {
                                imageFile.delete();
                            }
                        }
                    }
                }

                return null;
            }
        };

        task.execute();
    }

    private File getCacheDirectory() {
        File rootDirectory = Environment.getExternalStorageDirectory();

        // A fixed folder under the external storage root, created on first use if absent. The File
        // is returned whether or not mkdir succeeded.
        File cacheDirectory = new File(rootDirectory.getAbsolutePath(), "com.talvevel.live");

        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir();
        }

        return cacheDirectory;
    }

    private void saveImages(ConfigJson jsonContent) {
        if (jsonContent.getImagesForRemoving() != null) {
            removeCachedImages(jsonContent.getImagesForRemoving());
        }

        // Each string is parsed into a Uri and appended after any images already held. An entry
        // that throws is logged and skipped, so the rest still load.
        for (String image : jsonContent.getImages()) {
            try {
                backgroundImages.add(Uri.parse(image));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initConfigLocally() {
        InputStream inputStream = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Runs on the calling thread, which is the main thread when reached from
            // onPostExecute.
            inputStream = context.getAssets().open("config.json");

            ConfigJson content = objectMapper.readValue(inputStream, ConfigJson.class);
            saveImages(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not, and a failure to close is
            // only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The JVM initialises this nested class, and so creates the single ConfigKeeper, on first
     * access to HOLDER_INSTANCE.
     */
    public static class ConfigKeeperHolder {
        public static final ConfigKeeper HOLDER_INSTANCE = new ConfigKeeper();
    }
}
