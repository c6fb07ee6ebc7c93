/*
 * Dialog that lets the user browse the file system, pick a readable and writable folder and
 * optionally create a subfolder in it. newInstance stores a DirectoryChooserConfig in the
 * arguments; onCreate reads the config and the starting path, and onCreateView wires the buttons
 * and list and opens the first folder through changeDirectory. changeDirectory is the one place
 * that refills the folder list, updates the path label and title, and replaces the FileObserver,
 * whose events call it again on the UI thread. Results go to a DirectoryChooserListener found in
 * onAttach.
 */
package com.cysavan.android.gpulumera.ui.directory;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ui.fragment.DisplayConstants;
import app.ui.base.animation.effect.AnimationType;
import app.ui.base.animation.effect.AnimatorFactory;
import app.ui.base.util.ViewUtils;
import app.ui.base.util.DebugLog.Logger;

import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.cysavan.android.gpulumera.camera.settings.FolderNameDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    /**
     * Subfolders of currentFolder in list order; index i must match row i of folderNames for item
     * clicks to open the right folder.
     */
    private File[] currentSubfolders;
    private List<String> folderNames;
    private ArrayAdapter<String> folderAdapter;
    /**
     * newDirectoryName starts from the config and is overwritten by each name typed into the
     * create-folder dialog; currentPath is only the starting path read in onCreate.
     */
    private String newDirectoryName, currentPath;
    private File currentFolder;
    private DirectoryChooserConfig config;
    private TextView selectedPathText, toastText;
    private TextView confirmLabel;
    private ListView directoryList;
    private RippleRelativeLayout confirmButton, upButton, createFolderButton;
    /**
     * Watches currentFolder only; replaced on every directory change and paused between onPause
     * and onResume.
     */
    private FileObserver folderObserver;
    private View rootView;

    /**
     * Starts empty so ifPresent calls do nothing when neither the activity nor the target fragment
     * implements the listener.
     */
    private Optional<DirectoryChooserListener> listeners = Optional.empty();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // the listener is either the host activity or the target fragment
        if (activity instanceof DirectoryChooserListener) {
            this.listeners = Optional.of((DirectoryChooserListener) activity);
        } else {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof DirectoryChooserListener) {
                this.listeners = Optional.of((DirectoryChooserListener) targetFragment);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.listeners.ifPresent(new Applier<DirectoryChooserListener>() {
            @Override
            public void apply(DirectoryChooserListener directoryChooserListener) {
                directoryChooserListener.onCancelled();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.savePathStyle);

        // config is set by newInstance, which also keeps it in the arguments. The framework's
        // re-created fragment reads it back from there. A fragment built any other way fails here.
        if (null == config && null != getArguments()) {
            config = (DirectoryChooserConfig) getArguments().getSerializable("ARG_CONFIG");
        }
        if (null == config) {
            throw new NullPointerException("No ARG_CONFIG provided for DirectoryChooserFragment creation.");
        }

        this.newDirectoryName = config.getNewDirectoryName();
        this.currentPath = config.getInitialDirectory();
        // A restored fragment reopens the folder saved by onSaveInstanceState; if none was saved
        // this is null, and onCreateView then falls back to external storage.
        if (null != savedInstanceState) {
            this.currentPath = savedInstanceState.getString("CURRENT_DIRECTORY");
        }

        if (getShowsDialog()) {
            // Theme 0 keeps the savePathStyle theme set above; only the style changes to no-title.
            setStyle(STYLE_NO_TITLE, 0);
        } else {
            setHasOptionsMenu(true);
        }

        // Fails fast for a config that forbids new directories and has no preset name, such as one
        // from defaultBuilder without setNewDirectoryName.
        if (!config.allowsNewDirectory() &&
                TextUtils.isEmpty(newDirectoryName)) {
            throw new IllegalArgumentException("New directory name must have a " +
                    "strictly positive length (not zero) when user is not allowed to " +
                    "modify it.");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is installed, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Activity activity = getActivity();
        // Without an activity there is nothing to inflate against, so the dialog closes and no
        // view is returned.
        if (null == activity) {
            dismiss();
            return null;
        }

        rootView = inflater.inflate(R.layout.directory_chooser, container, false);
        confirmButton = rootView.findViewById(R.id.btnConfirm);
        confirmLabel = rootView.findViewById(R.id.tv_confirm);
        upButton = rootView.findViewById(R.id.btnNavUp);
        createFolderButton = rootView.findViewById(R.id.btnCreateFolder);
        selectedPathText = rootView.findViewById(R.id.txtvSelectedFolder);
        directoryList = rootView.findViewById(R.id.directoryList);
        toastText = rootView.findViewById(R.id.tv_toast);

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {

                // Confirming only succeeds in a readable and writable directory; otherwise a
                // failure message is shown and the dialog stays open.
                if (isWritableDirectory(currentFolder)) {
                    returnResult();
                } else {
                    showMessage(getString(R.string.setting_mkdir_cannot_write), false);
                }
            }
        });
        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Logger.info("Selected index: %d", index);

                // The bounds check turns any position outside currentSubfolders into no action.
                if (currentSubfolders != null
                        && index >= 0
                        && index < currentSubfolders.length) {
                    changeDirectory(currentSubfolders[index]);
                }
            }
        });
        upButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                if (null != currentFolder) {
                    File parent = currentFolder.getParentFile();
                    // getParentFile is null at the file system root, so the up button does nothing
                    // there.
                    if (parent != null) {
                        changeDirectory(parent);
                    }
                }
            }
        });
        createFolderButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                // Offered only when the config allows new directories and the current folder is
                // writable; both failures show the same cannot-write message.
                if (config.allowsNewDirectory() && isWritableDirectory(currentFolder)) {
                    showCreateFolderDialog(getActivity());
                } else {
                    showMessage(getString(R.string.setting_mkdir_cannot_write), false);
                }
            }
        });

        if (!getShowsDialog()) {
            // the create folder button is only offered inside a dialog
            createFolderButton.setVisibility(View.GONE);
        }

        this.folderNames = new ArrayList<>();

        // The adapter shares the folderNames list, so changeDirectory refills that list and calls
        // notifyDataSetChanged instead of setting a new adapter.
        this.folderAdapter = new ArrayAdapter<>(getActivity(), R.layout.line_setting_selpath, R.id.tv_line_path, folderNames);
        this.directoryList.setAdapter(this.folderAdapter);

        // Starts in currentPath when it names a readable, writable directory, otherwise in the
        // external storage root; for example a saved path to a deleted folder falls back to
        // external storage.
        File folderToExpand = (!TextUtils.isEmpty(this.currentPath) && isWritableDirectory(new File(this.currentPath)))
                ? new File(this.currentPath) : Environment.getExternalStorageDirectory();
        changeDirectory(folderToExpand);
        // Raised above the list so the fade-in messages from showMessage are not hidden behind it.
        toastText.bringToFront();
        listeners.ifPresent(new Applier<DirectoryChooserListener>() {
            @Override
            public void apply(DirectoryChooserListener directoryChooserListener) {
                directoryChooserListener.onShow();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (rootView != null) {
            ViewUtils.detach(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listeners = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops delivering change events while paused; onResume restarts the same observer.
        if (this.folderObserver != null) {
            this.folderObserver.stopWatching();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int width = this.getActivity().getResources().getDisplayMetrics().widthPixels;
        int height = this.getActivity().getResources().getDisplayMetrics().heightPixels;

        Window window = this.getDialog().getWindow();
        // The dialog size leaves a margin of DisplayConstants.heightPx in height and half of it in
        // width: a 1080 by 1920 screen with heightPx 200 gives a 980 by 1720 window.
        window.setLayout(width - DisplayConstants.heightPx / 2, height - DisplayConstants.heightPx);

        window.setGravity(Gravity.CENTER);

        if (this.folderObserver != null) {
            this.folderObserver.startWatching();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key onCreate reads back; nothing is saved if no folder was ever opened.
        if (null != this.currentFolder) {
            outState.putString("CURRENT_DIRECTORY", this.currentFolder.getAbsolutePath());
        }
    }

    private void createFolder() {
        // Guards: an unwritable current folder gets the cannot-write message, while a missing name
        // or folder gets the generic failure message.
        if (newDirectoryName == null || currentFolder == null || !currentFolder.canWrite()) {
            if (currentFolder != null && !currentFolder.canWrite()) {
                showMessage(getString(R.string.setting_mkdir_cannot_write), false);
            } else {
                showMessage(getString(R.string.setting_mkdir_mkdir_fail), false);
            }
            return;
        }
        File folder = new File(this.currentFolder, newDirectoryName);

        if (folder.exists()) {
            showMessage(getString(R.string.setting_mkdir_already_exist), false);
        } else if (folder.mkdir()) {
            showMessage(getString(R.string.setting_mkdir_mkdir_success), true);
        } else {
            showMessage(getString(R.string.setting_mkdir_mkdir_fail), false);
        }
    }

    private void updateTitle() {
        if (getActivity() != null && currentFolder != null) {
            // split drops trailing empty strings, so the root path "/" yields an empty array and
            // the title shows '/', while /storage/Pictures yields 'Pictures'; the letter Q in the
            // resource text is replaced by that quoted name.
            String[] path = currentFolder.getAbsolutePath().split("/");
            String folderName = path.length > 0
                    ? getString(R.string.setting_select_folder).replace("Q", "'" + path[path.length - 1] + "'")
                    : getString(R.string.setting_select_folder).replace("Q", "'/'");

            confirmLabel.setText(folderName);
            // Lets the host rebuild its options menu, which onCreate enables when the fragment is
            // not shown as a dialog.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void refreshDirectory() {
        if (currentFolder != null) {
            // Re-reads the same folder, which also rebuilds its observer.
            changeDirectory(currentFolder);
        }
    }

    private void returnResult() {
        if (null != currentFolder) {
            Logger.info("Returning %s as result", currentFolder.getAbsolutePath());
            this.listeners.ifPresent(new Applier<DirectoryChooserListener>() {
                @Override
                public void apply(DirectoryChooserListener directoryChooserListener) {
                    directoryChooserListener.onSelection(currentFolder.getAbsolutePath());
                }
            });
        } else {
            this.listeners.ifPresent(new Applier<DirectoryChooserListener>() {
                @Override
                public void apply(DirectoryChooserListener directoryChooserListener) {
                    directoryChooserListener.onNoSelection();
                }
            });
        }
    }

    /**
     * Requires an existing directory that can be read and written, so confirming or creating is
     * only possible in such a folder; creating also needs a config that allows new directories.
     */
    private boolean isWritableDirectory(File folder) {
        return folder != null
                && folder.isDirectory()
                && folder.canRead()
                && folder.canWrite();
    }

    /**
     * Create a new DirectoryChooser
     *
     * @param config the configuration containing your preferences on how to run the chooser
     * @return an instance of DirectoryChooserFragment configured to your liking
     */
    public static DirectoryChooserFragment newInstance(@NonNull DirectoryChooserConfig config, Context context) {

        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.setConfig(config);
        return fragment;
    }

    private void setConfig(DirectoryChooserConfig builder) {
        this.config = builder;
        Bundle args = new Bundle();
        args.putSerializable("ARG_CONFIG", builder);
        setArguments(args);
    }

    private void showCreateFolderDialog(Context context) {
        FolderNameDialog dialog = new FolderNameDialog(context);
        dialog.setTitle(null);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setListener(new FolderNameDialog.OnNameConfirmListener() {
            @Override
            public void onNameConfirmed(String value) {
                dialog.dismiss();
                // The name typed here replaces newDirectoryName before createFolder runs, so a
                // preset name from the config is only kept until the first confirmation.
                newDirectoryName = value;
                // An empty name never reaches createFolder; the dialog is dismissed first in
                // either case.
                if (newDirectoryName.isEmpty()) {
                    showMessage(getString(R.string.setting_mkdir_empty), false);
                } else {
                    createFolder();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void changeDirectory(File folder) {
        // Each failure branch logs and leaves the previous folder, list and observer in place, but
        // updateTitle still runs at the end.
        if (folder == null) {
            Logger.error("Could not change folder: dir was null");
        } else {
            if (!folder.isDirectory()) {
                Logger.error("Could not change folder: dir is no directory");
            } else {
                File[] contents = folder.listFiles();
                // listFiles returns null when the folder cannot be listed, for example without
                // read permission.
                if (contents != null) {
                    // Two passes: count subdirectories to size the array, then copy them. With
                    // contents [a/, notes.txt, b/] the count is 2 and j visits 0, 1 and 2 while i
                    // fills slots 0 and 1.
                    int numDirectories = 0;
                    for (File f : contents) {
                        if (f.isDirectory()) {
                            ++numDirectories;
                        }
                    }

                    this.currentSubfolders = new File[numDirectories];
                    this.folderNames.clear();

                    int i = 0;
                    int j = 0;
                    while (i < numDirectories) {
                        if (contents[j].isDirectory()) {
                            this.currentSubfolders[i] = contents[j];
                            this.folderNames.add(contents[j].getName());
                            ++i;
                        }
                        ++j;
                    }

                    // All entries share one parent, so File order by full path and name order
                    // agree, keeping currentSubfolders[i] and folderNames row i the same folder.
                    Arrays.sort(currentSubfolders);
                    Collections.sort(folderNames);

                    // update UI
                    this.currentFolder = folder;
                    this.selectedPathText.setText(folder.getAbsolutePath());
                    this.folderAdapter.notifyDataSetChanged();

                    // Setup a new observer to listen for changes to the observed directory
                    if (this.folderObserver != null) {
                        this.folderObserver.stopWatching();
                    }
                    // The old observer is stopped before being replaced so only the current folder
                    // is watched.
                    this.folderObserver = this.createFolderObserver(folder.getAbsolutePath());
                    this.folderObserver.startWatching();

                    Logger.info("Changed directory to %s", folder.getAbsolutePath());
                } else {
                    Logger.error("Could not change folder: contents of dir were null");
                }
            }
        }
        updateTitle();
    }

    private FileObserver createFolderObserver(String folderPath) {

        // Only entries appearing, disappearing or moving trigger a refresh; changes to file
        // contents do not.
        return new FileObserver(folderPath,
                FileObserver.CREATE | FileObserver.DELETE
                        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {

            @Override
            public void onEvent(int event, String path) {
                // FileObserver delivers events on its own thread, so the refresh is posted to the
                // UI thread; a detached fragment with no activity ignores the event.
                Logger.info("FileObserver received event %d", event);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDirectory();
                        }
                    });
                }
            }
        };
    }

    /**
     * Implemented by the host activity or target fragment; onShow has an empty default so
     * implementers may skip it, and is called at the end of onCreateView.
     */
    public interface DirectoryChooserListener {
        void onCancelled();

        void onSelection(@NonNull String selectedDirectory);

        void onNoSelection();

        default void onShow() {
        }
    }

    private void showMessage(String message, boolean isSuccess) {
        try {
            toastText.setText(message);
            if (isSuccess) {
                // Success and failure messages differ only in background color.
                toastText.setBackgroundColor(0xCCFFAEB4);
            } else {
                toastText.setBackgroundColor(0xCCFF2222);
            }
            // Fades in over 400 ms, making the view visible as it starts; when that ends, a fade
            // out waits 700 ms, runs 500 ms and hides the view, about 1.6 s in all.
            AnimatorFactory.AnimatorBuilder viewAnim = AnimatorFactory.create(AnimationType.FadeIn);

            viewAnim.setDuration(400L);
            viewAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    AnimatorFactory.AnimatorBuilder vAnim = AnimatorFactory.create(AnimationType.FadeOut);

                    vAnim.setDuration(500L);
                    vAnim.setStartDelay(700L);
                    vAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    vAnim.start(toastText);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            viewAnim.start(toastText);
        } catch (Exception e) {}
    }
}
