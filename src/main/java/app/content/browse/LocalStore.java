package app.content.browse;

import base.util.collection.LookupMap;
import sync.model.SyncVo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides storage functionality for previously selected items.
 */
public class LocalStore {

    /**
     * Restored from and written to the "<storeId>_content" preference. Null values can be stored
     * here, but saveItems skips them.
     */
    private LookupMap<String, SyncVo> items;
    private SharedPreferences prefs;
    /**
     * One editor is shared by all writes. Each write ends with apply(), which commits
     * asynchronously.
     */
    private SharedPreferences.Editor editor;

    private File directory;
    private ContentNavigator navigator;

    /**
     * The navigator must be non-null. This runs inside the navigator's own constructor, so
     * getStoreId() and createFromData() are called before subclass field initializers have run.
     */
    public LocalStore(ContentNavigator navigator) {
        Context context = navigator.getContext();
        this.navigator = navigator;
        items = new LookupMap<>();
        files = new ConcurrentHashMap<String, File>();
        prefs = context.getSharedPreferences("local_content", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // If the folder cannot be created, directory becomes null. getFile() then returns null,
        // and every stored file reference is dropped on load.
        directory = new File(context.getFilesDir(), "local_data/");
        if (directory != null && !directory.exists()) {
            boolean created = directory.mkdir();
            if (!created) {
                directory = null;
            }
        }

        // Runs last because loading needs prefs, directory and the navigator callbacks to be set.
        restore();
    }

    /**
     * Declared without an initializer, so the map assigned in the constructor is kept.
     */
    private ConcurrentHashMap<String, File> files;


    private String getFileKey() {
        return navigator != null ? navigator.getStoreId() + "_file" : null;
    }

    private void loadItems() {
        try {
            // The stored form is an array of single-key objects, each mapping a key to a JSON
            // payload with "type" and "data". Only the first key of each object is read.
            JSONArray json = new JSONArray(prefs.getString(getContentKey(), "[]"));

            if (json.length() > 0) {
                int i = 0;
                while (i < json.length()) {
                    JSONObject jsonObj = (JSONObject) json.get(i);

                    String keyStr = String.valueOf(jsonObj.keys().next());
                    String payload = jsonObj.getString(keyStr);

                    JSONObject jsonPayload = new JSONObject(payload);
                    // Entries without both fields are skipped. A JSONException ends the whole
                    // load, but entries read before it stay loaded.
                    if (jsonPayload.has("type") && jsonPayload.has("data")) {
                        // The payload exists, so lets actually load the object!
                        SyncVo vo = navigator.createFromData(jsonPayload.getString("type"), jsonPayload.getString("data"));
                        items.put(keyStr, vo);
                    }

                    i += 1;
                }
            }
        } catch (JSONException ignored) {

        }
    }

    private void restore() {
        loadItems();
        loadFiles();
    }

    private void loadFiles() {
        try {
            // Each entry maps a key to a file name resolved under directory. Missing or empty
            // files are not restored.
            JSONArray json = new JSONArray(prefs.getString(getFileKey(), "[]"));

            if (json.length() > 0) {
                int i = 0;
                while (i < json.length()) {
                    JSONObject jsonObj = (JSONObject) json.get(i);

                    String keyStr = String.valueOf(jsonObj.keys().next());
                    File file = getFile(jsonObj.getString(keyStr));
                    if (isValidFile(file)) {
                        files.put(keyStr, file);
                    }

                    i += 1;
                }
            }
        } catch (JSONException ignored) {

        }
    }

    private void saveItems() {
        // An empty map writes nothing, so the previously stored array stays in place.
        if (items != null && items.size() > 0) {
            JSONArray json = new JSONArray();

            Map.Entry<String, SyncVo> entry;
            Iterator<Map.Entry<String, SyncVo>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                entry = iterator.next();

                if (entry == null || entry.getValue() == null) {
                    continue;
                }

                JSONObject jsonObj = new JSONObject();
                // An entry that fails to serialize is left out, and the rest are still written.
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("type", entry.getValue().getType());
                    payload.put("data", entry.getValue().getPayload());

                    jsonObj.put(entry.getKey(), payload);
                    json.put(jsonObj);
                } catch (JSONException ignored) {

                }
            }

            editor.putString(getContentKey(), json.toString());
            editor.apply();
        }
    }

    private void saveFiles() {
        if (files != null && files.size() > 0) {
            JSONArray json = new JSONArray();

            Map.Entry<String, File> entry;
            Iterator<Map.Entry<String, File>> iterator = files.entrySet().iterator();
            while (iterator.hasNext()) {
                entry = iterator.next();
                JSONObject jsonObj = new JSONObject();
                try {
                    // Only the name is kept, so on load the file is looked up in directory again,
                    // whatever its original parent was.
                    jsonObj.put(entry.getKey(), entry.getValue().getName());
                    json.put(jsonObj);
                } catch (JSONException ignored) {

                }
            }

            editor.putString(getFileKey(), json.toString());
            editor.apply();
        }
    }

    /**
     * Saves the items first, then the file references.
     */
    public void save() {
        // Each part is applied separately, so the two writes are not atomic together.
        saveItems();
        saveFiles();
    }

    /**
     * Returns a Preference with the provided id, if it exists.
     *
     * @param id The id of the preference to retrieve.
     * @return The preference with the given id, null if not found.
     */
    public String getPref(String id) {
        if (prefs != null) {
            // If the prefs aren't null, return the pref for the provided id.
            return prefs.getString(id, null);
        }

        // Otherwise, return null.
        return null;
    }

    private String getContentKey() {
        return navigator != null ? navigator.getStoreId() + "_content" : null;
    }

    /**
     * Stores the provided id/value as a preference in the data store.
     *
     * @param id    The key to store the value as.
     * @param value The value to store.
     */
    public void putPref(String id, String value) {
        // Null or empty ids are ignored. A null value removes the key, since putString(id, null)
        // acts as a removal.
        if (id != null && !id.isEmpty()) {
            editor.putString(id, value);
            editor.apply();
        }
    }

    /**
     * Checks if the provided file reference is valid.
     *
     * @param file The file to check.
     * @return True when the file exists and is not empty, else false.
     */
    public boolean isValidFile(File file) {
        // A zero-length file counts as invalid, the same as a missing one.
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Returns a file in the local data directory, null if the directory is unavailable.
     *
     * @param URL The name of the file to retrieve.
     * @return The file with the provided name, null otherwise.
     */
    @Nullable
    public File getFile(String URL) {
        // The name is taken relative to directory, and null comes back for a null or empty name.
        if (directory != null && URL != null && !URL.isEmpty()) {
            // Pair the directory with the provided name to retrieve and return the file.
            return new File(directory, URL);
        }

        // Otherwise, return null.
        return null;
    }
}
