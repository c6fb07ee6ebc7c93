/*
 * Panel that lets the user pick a test user from a spinner, or share and delete filter-test
 * pictures, and reports each change to a FilterTestListener. Both control sets live in one layout,
 * and the isSpinnerMode and isShareMode flags decide which is visible when the view is built.
 * Share and delete find the file for the currently selected filter in the static sharedPictures
 * list, which this class only reads. On Nougat and later, sharing turns file URIs into
 * FileProvider content URIs, copying secondary-storage files into the cache first. Preferences are
 * set up in onCreate, before onCreateView reads the saved test user.
 */
package com.cysavan.android.gpulumera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.elvaren.android.pictail.sub1.R;
import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;

import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog;
import sync.model.FilterVo;
import app.config.BaseBeautyFilters;
import app.config.BeautyFilterPresets;
import app.config.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilterTestFragment extends BaseTypefaceOwner implements AdapterView.OnItemSelectedListener {

    /**
     * Pairs a filter id with the path of its picture; findPath matches entries on key.
     */
    public static class SharedPicture {
        public String key;
        public String path;
    }

    private FilterTestListener listener;

    public interface FilterTestListener {
        void onFilterTestChanged(int keyCode);
    }

    private Button refreshButton;
    private Spinner userSpinner;
    /**
     * When both mode flags are false, setupViews leaves both layouts as inflated; if both are
     * true, spinner mode wins.
     */
    private boolean isSpinnerMode;

    private Button shareButton;
    private Button deleteButton;
    private Button deleteAllButton;
    private boolean isShareMode;

    private BeautyFilterPresets filter;

    private RelativeLayout containerLayout;
    private RelativeLayout filterTestLayout;
    private RelativeLayout shareLayout;

    /**
     * Static, so every instance shares it; a null list makes findPath return the empty string.
     */
    public static ArrayList<SharedPicture> sharedPictures;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter_test, container, false);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View rootView) {

        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
        // A bottom margin of the navigation-bar height keeps the controls above that bar; both
        // inner layouts also get 70 dp side margins.
        layoutParams.bottomMargin = DisplayHelper.getInstance(getActivity()).getNavBarHeight();
        containerLayout.setLayoutParams(layoutParams);

        filterTestLayout = (RelativeLayout) containerLayout.findViewById(R.id.layout_filtertest);
        RelativeLayout.LayoutParams filterTestParams = (RelativeLayout.LayoutParams) filterTestLayout.getLayoutParams();
        filterTestParams.leftMargin = DisplayHelper.getInstance(getActivity()).dpToPx(70);
        filterTestParams.rightMargin = DisplayHelper.getInstance(getActivity()).dpToPx(70);
        filterTestLayout.setLayoutParams(filterTestParams);

        refreshButton = (Button) filterTestLayout.findViewById(R.id.btn_filtertest_refresh);
        // Every button uses this fragment as its click listener, and clicks are handled in
        // onViewClicked.
        refreshButton.setOnClickListener(this);

        userSpinner = (Spinner) filterTestLayout.findViewById(R.id.sp_filtertest);
        userSpinner.setOnItemSelectedListener(this);

        shareLayout = (RelativeLayout) containerLayout.findViewById(R.id.layout_filtertest2);
        RelativeLayout.LayoutParams shareParams = (RelativeLayout.LayoutParams) shareLayout.getLayoutParams();
        shareParams.leftMargin = DisplayHelper.getInstance(getActivity()).dpToPx(70);
        shareParams.rightMargin = DisplayHelper.getInstance(getActivity()).dpToPx(70);
        shareLayout.setLayoutParams(shareParams);

        shareButton = (Button) shareLayout.findViewById(R.id.btn_filtertest2_share);
        shareButton.setOnClickListener(this);

        deleteButton = (Button) shareLayout.findViewById(R.id.btn_filtertest2_delete);
        deleteButton.setOnClickListener(this);

        deleteAllButton = (Button) shareLayout.findViewById(R.id.btn_filtertest2_delete_all);
        deleteAllButton.setOnClickListener(this);

        if (isSpinnerMode) {
            filterTestLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        } else if (isShareMode) {
            filterTestLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
        }

        // Restores the saved spinner position, 0 if none was stored, and shows the loading label
        // on the refresh button.
        if (isSpinnerMode) {
            int index = preferences.getInt("test_user", 0);
            userSpinner.setSelection(index);
            String item = (String) userSpinner.getItemAtPosition(index);
            selectUser(item);
            if (refreshButton != null) {
                refreshButton.setText("로딩중");
            }
        }
    }

    private void initPreferences() {
        // Needs getActivity() to be non-null, which holds in onCreate because the fragment is
        // already attached by then.
        preferences = getActivity().getSharedPreferences(DisplayConstants.label, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }


    @Override
    protected void onViewClicked(View view) {
        super.onViewClicked(view);

        switch (view.getId()) {
            // Refresh only relabels the button and passes the button's id to the listener.
            case R.id.btn_filtertest_refresh:
                if (refreshButton != null) {
                    refreshButton.setText("로딩중");
                }
                if (listener != null) {
                    listener.onFilterTestChanged(view.getId());
                }
                break;

            // Share and delete both map the selected filter's id to a path via findPath; an empty
            // result means no picture is registered, so nothing happens.
            case R.id.btn_filtertest2_share: {
                if (filter != null) {
                    FilterVo selectedFilter = filter.getSelectedItem();
                    String selectedFilterKey = selectedFilter.getId();
                    String path = findPath(selectedFilterKey);

                    if (!path.isEmpty()) {
                        shareFile(path);
                    }
                }
            }

            break;

            // The listener is notified only when a file existed and delete was called on it.
            case R.id.btn_filtertest2_delete: {
                if (filter != null) {
                    FilterVo selectedFilter = filter.getSelectedItem();
                    String selectedFilterKey = selectedFilter.getId();
                    String path = findPath(selectedFilterKey);

                    if (!path.isEmpty()) {
                        File f = new File(path);
                        if (f.exists()) {
                            f.delete();
                            if (listener != null) {
                                listener.onFilterTestChanged(view.getId());
                            }
                        }
                    }
                }
            }

            break;

            // Clears every file in cache/filterTest; the listener is notified only when the
            // directory listing was non-null and non-empty.
            case R.id.btn_filtertest2_delete_all: {
                if (filter != null) {
                    File[] files = new File(getContext().getCacheDir().getPath(), "filterTest/").listFiles();
                    DebugLog.v("robin : " + (files == null ? "null" : files.length));
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            String path = files[i].getPath();
                            File f = new File(path);
                            if (path.isEmpty() == false) {
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }

                        if (listener != null) {
                            listener.onFilterTestChanged(view.getId());
                        }
                    }
                }

            }

            break;
        }
    }

    public void setFilter(BeautyFilterPresets filter) {
        this.filter = filter;
        // Registers a callback with an empty body, so the presets get a callback object with no
        // overrides.
        this.filter.setCallback(new BaseBeautyFilters.Callback() {
        });
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyUriToCache(final Context context, @NonNull final Uri sourceUri, @NonNull final String extension) {
        boolean result = true;
        String path = sourceUri.getPath();
        String destPath = context.getCacheDir() + "/sharedPicture" + extension;

        File dest = new File(context.getCacheDir(), "sharedPicture" + extension);
        if (dest.exists()) {
            DebugLog.v("robin delete old shared file");
            dest.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            bos = new BufferedOutputStream(new FileOutputStream(destPath, false));
            // Copies in 1 KB chunks; read returns -1 at end of file, and only the bytes actually
            // read are written.
            byte[] buf = new byte[1024];
            int length;
            while ((length = bis.read(buf)) != -1) {
                bos.write(buf, 0, length);
            }
        } catch (Throwable e) {
            result = false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Has an empty body, so selecting a user only stores the position and notifies the listener.
     */
    public static void selectUser(String userName) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (refreshButton != null) {
            refreshButton.setText("로딩중");
        }

        preferencesEditor.putInt("test_user", position).apply();

        String userName = (String) parent.getItemAtPosition(position);
        selectUser(userName);

        if (listener != null) {
            listener.onFilterTestChanged(999);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * fragment 안에서 context 다루고 있어서 주의해야함
     */
    private void shareFile(final String path) {
        // Returns early when detached, because the send intent and the URI conversion need the
        // activity.
        if (getActivity() == null)
            return;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        Uri uri = Uri.fromFile(new File(path));
        DebugLog.v("robin uri : " + uri.toString());
        // A file URI normally goes through toShareableUri; if no app can handle the send intent, a
        // store details view is started instead.
        share.putExtra(Intent.EXTRA_STREAM, uri.toString().contains("content://") ? uri : toShareableUri(uri));
        try {
            startActivity(share);
            DebugLog.v("robin");
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=..."));
            startActivity(intent);
            DebugLog.v("robin");
        }
    }

    /**
     * Linear scan that returns the path of the first entry whose key equals the given key, or the
     * empty string when the list is null or nothing matches.
     */
    public String findPath(final String key) {

        if (FilterTestFragment.sharedPictures != null) {
            for (int i = 0; i < FilterTestFragment.sharedPictures.size(); i++) {
                if (FilterTestFragment.sharedPictures.get(i).key.equals(key)) {
                    return FilterTestFragment.sharedPictures.get(i).path;
                }
            }
        }

        return "";
    }

    // Only Nougat upper device does this logic
    private Uri toShareableUri(Uri uri) {
        // Below Nougat the file URI is returned unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            String secondaryPath = StorageUtils.getSecondaryStorage(getActivity());
            // Files on secondary storage are copied into the cache and shared from there; any
            // other file is mapped relative to external storage.
            boolean isSd = uri.toString().contains(secondaryPath);

            DebugLog.v("robin Nougat file share, is from Sd ? " + isSd);
            if (isSd) {
                // 공유할 파일을 앱 캐시 경로에 복사한 뒤 FileProvider uri 로 전달
                String extension = (uri.toString().endsWith(".png")) ? ".png" : ".jpg";
                boolean copyResult = copyUriToCache(getActivity(), uri, extension);
                if (copyResult) {
                    // The provider authority is the package name plus ".provider".
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
                            new File(getActivity().getCacheDir(), "/sharedPicture" + extension));
                } else {
                    DebugLog.v("robin fail to create file");
                }
            } else { // Normal case, Internal storage
                String[] strings = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (strings != null && strings.length > 0) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
                            new File(Environment.getExternalStorageDirectory(), strings[strings.length - 1]));
                } else {
                    DebugLog.v("robin fail to make content uri");
                }
            }

            DebugLog.v("robin converted uri : " + uri);
        }
        return uri;
    }

    /**
     * This listener receives every change notification; when it is null, notifications are simply
     * skipped.
     */
    public void setListener(FilterTestListener listener) {
        this.listener = listener;
    }
}
