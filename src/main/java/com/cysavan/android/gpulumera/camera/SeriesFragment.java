/*
 * Shows a fade-in panel that lists companion apps in a three-column grid and, on a tap, launches
 * the chosen app or opens its store page. The list lives in the static seriesList. loadSeries
 * picks the cached download, a fresh download or the bundled filter_series.json and hands it to
 * dispatchSeries, and parseSeries refills that list on the main thread before the
 * SeriesLoadListener is told. The adapter keeps the list reference it gets in onCreate, so the
 * list must already exist by then; loadSeries and parseSeries create it when it is null, and
 * refresh redraws after a reload. A tap on a launching item travels from ItemViewHolder through
 * PackageSelectListener to launchOrOpenStore.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;

import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.AssetUtils;
import app.ui.base.util.ViewUtils;
import app.ui.base.util.DebugLog;
import app.filter.ui.FontLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesFragment extends BaseTypefaceOwner
{
    public static boolean loaded = false;
    private View rootView;
    private ImageView closeButton;
    private LetterSpacingTextView titleView;
    private RecyclerView recyclerView;
    private SeriesAdapter adapter;
    /**
     * Shared by every instance and by the static loaders. parseSeries clears and refills it in
     * place, so an adapter that holds this reference sees the new contents after refresh.
     */
    private static ArrayList<SeriesItem> seriesList;

    /**
     * Runs from onCreate, before the view exists, so the adapter captures whatever seriesList
     * reference exists at that moment. A list that is still null gives this adapter zero items,
     * because a list created later is a different object.
     */
    private void setupAdapter()
    {
        adapter = new SeriesAdapter(getActivity(), SeriesFragment.seriesList);
        adapter.setListener(new PackageSelectListener()
        {
            @Override
            public void onPackageSelected(String packageName)
            {
                launchOrOpenStore(packageName);
            }
        });
    }

    /**
     * Fades the whole panel to transparent over 200 ms and calls removeFragment only when the
     * animation ends. If no view has been created yet, nothing happens and the fragment stays.
     */
    public void fadeOut()
    {
        if (rootView != null)
        {
            rootView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            removeFragment();
                        }
                    })
                    .start();
        }
    }

    /**
     * Call this after a reload. It redraws from the shared list without rebuilding the adapter,
     * and does nothing once onDestroy has dropped the adapter.
     */
    public void refresh()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_series, container, false);
        // initViews attaches the adapter, which onCreate has already built.
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (adapter != null)
            adapter = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        ViewUtils.release(rootView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (rootView != null)
        {
            // The panel starts fully transparent and fades in over 200 ms. Clicks stay off until
            // the fade ends or is cancelled, and both callbacks turn them back on; without the
            // cancel handler, a cancelled fade would leave the panel unresponsive.
            setClickEnabled(false);
            rootView.setAlpha(0f);
            rootView.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                            super.onAnimationCancel(animation);
                            setClickEnabled(true);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            setClickEnabled(true);
                        }
                    })
                    .start();
        }
    }

    private void initViews(final View view)
    {
        // The grid refuses scrolling in both directions, so the RecyclerView itself never moves
        // its rows.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3)
        {
            @Override
            public boolean canScrollHorizontally()
            {
                return false;
            }

            @Override
            public boolean canScrollVertically()
            {
                return false;
            }
        };
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Maps the view type to a share of the three spans: an item takes one column and a
                // footer takes the full row. An unknown type, or a missing adapter, yields 0.
                int spanSize = 0;
                if (adapter != null)
                {
                    switch (adapter.getItemViewType(position))
                    {
                        case R.layout.line_series:
                            spanSize = 1;
                            break;
                        case R.layout.line_series_footer:
                            spanSize = 3;
                            break;
                    }
                }
                return spanSize;
            }
        });

        titleView = (LetterSpacingTextView) view.findViewById(R.id.tv_title);

        closeButton = (ImageView) view.findViewById(R.id.btn_close);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_series);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        // Every hyphen in the title string becomes an HTML line break, so a title such as "A-B"
        // shows A and B on two lines.
        Spanned titleText = Html.fromHtml(getResources().getString(R.string.filter_series_title).replace("-", "<br/>"));
        titleView.setText(titleText);
        titleView.setCustomLetterSpacing(0.3f);
        // Adds 15 dp of extra space between title lines, converted to pixels for this display.
        int lineSpaceExtra = DisplayHelper.getInstance(view.getContext()).dpToPx(15);
        titleView.setLineSpacing(lineSpaceExtra, 0);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tap reaches the host only when it is an ActivityCameraInternal; any other
                // host ignores it.
                if (getActivity() instanceof ActivityCameraInternal)
                    ((ActivityCameraInternal) getActivity()).isBackDisabled();
            }
        });

        DisplayHelper displayHelper = DisplayHelper.getInstance(getActivity());
        displayHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_10, new TextView[]{titleView});

        // On scale-adjusted displays, the close button's top margin is reset to the di_8
        // dimension.
        if (displayHelper.isScaleAdjusted())
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            int topMargin = (int) displayHelper.dimenToPx(R.dimen.di_8);
            params.topMargin = topMargin;
            closeButton.setLayoutParams(params);
        }
    }

    /**
     * Opens the app when getPackageInfo finds it; otherwise it sends a VIEW intent for the
     * package's Play Store web page. It returns true only in the first case. It returns false
     * without acting when the activity is gone or the name is null or empty.
     */
    private boolean launchOrOpenStore(String packageName)
    {
        boolean result = false;

        if (getActivity() != null && packageName != null && !packageName.isEmpty())
        {
            if (isInstalled(packageName))
            {
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);

                getContext().startActivity(intent);
                result = true;
            }
            else
            {
                Intent openPlayStore = new Intent(Intent.ACTION_VIEW);
                openPlayStore.setData(Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + packageName));
                getContext().startActivity(openPlayStore);
            }
        }

        return result;
    }

    /**
     * Performs the same lookup as isInstalled, but with a PackageManager that the caller supplies;
     * the adapter uses it while binding rows.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager)
    {
        try
        {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Chooses a source in this order: the AQuery cached file when it exists and is not older than
     * the stored seriesVersion, then a fresh download, then the bundled asset. Every success path
     * ends in dispatchSeries. If even the asset fails to parse, the JSONException is swallowed and
     * the listener is never called. A null context or prefs also returns without any callback.
     */
    public static void loadSeries(final Context context, final SharedPreferences prefs, final SeriesLoadListener listener)
    {
        if (context != null && prefs != null)
        {
            // Created here so that an adapter built later in onCreate holds the same list that
            // parseSeries fills.
            if (SeriesFragment.seriesList == null)
                SeriesFragment.seriesList = new ArrayList<>();

            AQuery aq = new AQuery(context);
            if (aq.getCachedFile("https://api.example/candy/pictail/android-2.json") != null)
            {
                try
                {
                    JSONObject json = new JSONObject(AssetUtils.readFile(context, aq.getCachedFile("https://api.example/candy/pictail/android-2.json")));
                    // A cached list older than the stored version is fetched again
                    if (json.getInt("version") < prefs.getInt("seriesVersion", -1))
                    {
                        // For example, a cached version of 3 with a stored seriesVersion of 5
                        // triggers this download. With no stored seriesVersion, the default of -1
                        // is below any non-negative version, so the cached copy is used as is.
                        aq.ajax("https://api.example/candy/pictail/android-2.json", JSONObject.class, -1, new AjaxCallback<JSONObject>()
                        {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status)
                            {
                                super.callback(url, json, status);

                                // A null json means the download or its JSON conversion failed.
                                // Both this case and an exception while dispatching fall back to
                                // the bundled asset.
                                if (json != null)
                                {
                                    try
                                    {
                                        SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                        res.json = json;
                                        // fromServer is true only for a network response; cached
                                        // and bundled lists report false to onSuccess.
                                        res.fromServer = true;
                                        dispatchSeries(res, listener);
                                    }
                                    catch (Exception e)
                                    {
                                        try
                                        {
                                            JSONObject jsonObject = new JSONObject(AssetUtils.readAsset(context, "filter_series.json"));
                                            SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                            res.json = jsonObject;
                                            res.fromServer = false;
                                            dispatchSeries(res, listener);
                                        }
                                        catch (JSONException e1)
                                        {
                                        }
                                    }
                                }
                                else
                                {
                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(AssetUtils.readAsset(context, "filter_series.json"));
                                        SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                        res.json = jsonObject;
                                        res.fromServer = false;
                                        dispatchSeries(res, listener);
                                    }
                                    catch (JSONException e)
                                    {
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        // The cache is current, so it is dispatched without contacting the server.
                        SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                        res.json = json;
                        res.fromServer = false;
                        dispatchSeries(res, listener);
                    }
                }
                catch (Exception e)
                {
                    // Fall back to the list bundled with the app
                    try
                    {
                        // Reached when the cached file can't be read, isn't valid JSON, or lacks a
                        // "version" integer, and also when dispatching it throws.
                        JSONObject jsonObject = new JSONObject(AssetUtils.readAsset(context, "filter_series.json"));
                        SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                        res.json = jsonObject;
                        res.fromServer = false;
                        dispatchSeries(res, listener);
                    }
                    catch (JSONException ex)
                    {
                    }
                }
            }
            else
            {
                // No cached file exists yet, so the list is downloaded. The handling mirrors the
                // refresh callback above, including the asset fallback.
                aq.ajax("https://api.example/candy/pictail/android-2.json", JSONObject.class, -1, new AjaxCallback<JSONObject>()
                {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status)
                    {
                        super.callback(url, json, status);

                        if (json != null)
                        {
                            try
                            {
                                SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                res.json = json;
                                res.fromServer = true;
                                dispatchSeries(res, listener);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(AssetUtils.readAsset(context, "filter_series.json"));
                                    SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                    res.json = jsonObject;
                                    res.fromServer = false;
                                    dispatchSeries(res, listener);
                                }
                                catch (JSONException e1)
                                {
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(AssetUtils.readAsset(context, "filter_series.json"));
                                SeriesFragment.SeriesResponse res = new SeriesFragment.SeriesResponse();
                                res.json = jsonObject;
                                res.fromServer = false;
                                dispatchSeries(res, listener);
                            }
                            catch (JSONException e)
                            {
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean isInstalled(String packageId)
    {
        try
        {
            // Returns false both for an unknown package and when the fragment has no context or
            // the id is null.
            if (getContext() != null && packageId != null)
            {
                getContext().getPackageManager().getPackageInfo(packageId, 0);
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return false;
    }

    // Parses the series off the calling thread and reports the result on the main thread
    private static void dispatchSeries(final SeriesResponse response, final SeriesLoadListener listener)
    {
        // The emitter runs on an io thread but only passes the response on. parseSeries runs in
        // onNext on the main thread, so the shared list changes on the same thread the adapter
        // reads it from.
        Observable.create(new ObservableOnSubscribe<SeriesResponse>()
        {
            @Override
            public void subscribe(ObservableEmitter<SeriesResponse> e)
            {
                e.onNext(response);
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SeriesResponse>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(SeriesResponse r)
                    {
                        // When parseSeries returns false (bad or missing "series" data), the
                        // listener gets onError with an empty message; the onError below instead
                        // carries the throwable's text.
                        if (parseSeries(r.json))
                        {
                            if (listener != null)
                                listener.onSuccess(r.fromServer);
                        }
                        else
                        {
                            if (listener != null)
                                listener.onError("");
                        }
                    }

                    @Override
                    public void onComplete()
                    {
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        if (listener != null)
                            listener.onError(e.toString());
                    }
                });
    }

    /**
     * Refills the list with one SeriesItem per entry of "series". A missing key in any entry throws
     * and returns false. Entries read before that one stay in the list. Null JSON returns false and
     * leaves the list untouched.
     */
    public static boolean parseSeries(JSONObject json)
    {
        boolean result = false;

        try
        {
            if (json != null)
            {
                if (SeriesFragment.seriesList == null)
                    SeriesFragment.seriesList = new ArrayList<>();

                // getJSONArray throws before clear() when "series" is missing, so in that case the
                // old list survives intact.
                JSONArray seriesArray = json.getJSONArray("series");
                SeriesFragment.seriesList.clear();

                SeriesItem item;
                for (int i = 0; i < seriesArray.length(); i++)
                {
                    item = new SeriesItem();
                    // Each field calls getJSONObject(i) again, so an entry that is not a JSON
                    // object also throws and ends the loop.
                    item.id = seriesArray.getJSONObject(i).getString("id");
                    item.packageName = seriesArray.getJSONObject(i).getString("package");
                    item.launching = seriesArray.getJSONObject(i).getBoolean("isLaunching");
                    item.leftIcon = seriesArray.getJSONObject(i).getString("leftIcon");
                    item.url = seriesArray.getJSONObject(i).getString("url");

                    // Entries whose package name contains "sub1" are dropped. The list can
                    // therefore be shorter than the array while the result is still true.
                    if (!item.packageName.contains("sub1"))
                        SeriesFragment.seriesList.add(item);
                }
                result = true;
            }
        }
        catch (JSONException e)
        {
            DebugLog.log("casey series : " + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Plain record filled by parseSeries. id is the row's label, packageName is what a tap
     * launches, launching chooses between the active and coming-soon display, leftIcon is an image
     * to load, and url selects the bundled icon through mapIconName.
     */
    public static class SeriesItem
    {
        String id;
        String packageName;
        boolean launching;
        String leftIcon;
        String url;
    }

    public interface PackageSelectListener
    {
        void onPackageSelected(String packageId);
    }

    public interface SeriesLoadListener
    {
        void onSuccess(boolean isFromServer);

        void onError(String error);
    }

    /**
     * Pairs the parsed JSON with its source so that onSuccess can report where the list came from.
     */
    public static class SeriesResponse
    {
        JSONObject json;
        boolean fromServer;
    }

    /**
     * Binds the shared series list to grid cells. It is an inner class because rows load images
     * through the fragment's rootView and check installs through isPackageInstalled.
     */
    public class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<SeriesItem> items;
        private PackageSelectListener listener;

        private Context context;

        public SeriesAdapter(Context context, ArrayList<SeriesItem> items)
        {
            this.items = items;
            this.context = context;
            DisplayHelper.getInstance(context).dpToPx(20);
        }

        @Override
        public int getItemCount()
        {
            // With a null list only the footer count remains, which is 0 here, so the grid shows
            // nothing.
            return items != null ? items.size() + getFooterCount() : getFooterCount();
        }

        public int getFooterCount()
        {
            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every position reports the item layout, so only ItemViewHolder rows are created and
            // each one spans a single column.
            return R.layout.line_series;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder.getItemViewType() == R.layout.line_series)
            {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                // Guards against a list that a reload has shrunk before the grid redraws.
                if (items != null && items.size() > position && items.get(position) != null)
                {
                    SeriesItem item = items.get(position);

                    // The main icon does not come from the url itself. The url is mapped to a
                    // drawable name, which is looked up in this app's resources.
                    Glide.with(SeriesFragment.this.rootView.getContext())
                            .load(getIconResId(itemViewHolder.itemView.getContext(),
                                    mapIconName(item.url))).into(itemViewHolder.iconView);

                    // Holders are recycled, so both branches set alpha, text, visibility and
                    // selected every time. Skipping one of them would carry the previous row's
                    // state into this row.
                    if (item.launching)
                    {
                        String packageName = item.packageName;
                        itemViewHolder.setPackageName(packageName);
                        PackageManager packageManager = this.context.getPackageManager();
                        // Enables the tap; the click handler forwards packageName only while
                        // selected is true.
                        itemViewHolder.selected = true;

                        itemViewHolder.iconView.setAlpha(1f);
                        itemViewHolder.nameView.setText(item.id);
                        itemViewHolder.nameView.setAlpha(1f);
                        itemViewHolder.comingSoonView.setVisibility(View.GONE);

                        // The down marker appears only for apps that are not installed, where a
                        // tap opens the store instead of launching the app.
                        if (isPackageInstalled(packageName, packageManager))
                            itemViewHolder.downView.setVisibility(View.INVISIBLE);
                        else
                            itemViewHolder.downView.setVisibility(View.VISIBLE);

                        String leftIcon = item.leftIcon;

                        // leftIcon is loaded directly from its string; an empty or null value
                        // hides the view.
                        if (leftIcon != null && !leftIcon.isEmpty())
                        {
                            itemViewHolder.leftIconView.setVisibility(View.VISIBLE);
                            Glide.with(SeriesFragment.this.rootView.getContext())
                                    .load(item.leftIcon)
                                    .into(itemViewHolder.leftIconView);
                        }
                        else
                        {
                            itemViewHolder.leftIconView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // packageName keeps its old value here; setting selected to false is what
                        // stops the tap.
                        itemViewHolder.selected = false;

                        itemViewHolder.iconView.setAlpha(0.5f);
                        itemViewHolder.nameView.setText(item.id);
                        itemViewHolder.nameView.setAlpha(0.5f);

                        itemViewHolder.downView.setVisibility(View.INVISIBLE);
                        itemViewHolder.leftIconView.setVisibility(View.GONE);

                        itemViewHolder.comingSoonView.setVisibility(View.VISIBLE);

                        Glide.with(SeriesFragment.this.rootView.getContext())
                                .load(R.drawable.camera_ic_comingsoon)
                                .into(itemViewHolder.comingSoonView);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // A type other than the two layouts leaves the holder null.
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == R.layout.line_series)
            {
                viewHolder = new ItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(viewType, parent, false));
            }
            else if (viewType == R.layout.line_series_footer)
            {
                viewHolder = new FooterViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(viewType, parent, false));
            }
            return viewHolder;
        }

        public void setListener(PackageSelectListener listener)
        {
            this.listener = listener;
        }

        private String mapIconName(String url)
        {
            // Checks run top to bottom and the first substring match wins. For example, a url
            // containing "app_icon_mojito" gives "sub2_icon". No match gives an empty name.
            if (url.contains("app_icon_pinklady"))
                return "sub1_icon";
            else if (url.contains("app_icon_mojito"))
                return "sub2_icon";
            else if (url.contains("app_icon_bluehawaii"))
                return "sub3_icon";
            else if (url.contains("app_icon_screwdriver"))
                return "sub4_icon";
            else if (url.contains("app_icon_rainbow"))
                return "sub5_icon";
            else if (url.contains("app_icon_limitededition"))
                return "sub6_icon";
            else if (url.contains("app_icon_newyork"))
                return "sub7_icon";
            else if (url.contains("app_icon_retro"))
                return "sub8_icon";
            else if (url.contains("app_icon_junebug2"))
                return "sub9_icon";
            else if (url.contains("app_icon_blingbling"))
                return "sub10_icon";

            return "";
        }

        private int getIconResId(Context context, String iconName)
        {
            int id;
            try
            {
                // Resolves a drawable name in the app's own package. getIdentifier returns 0 for
                // an unknown name, and -1 is returned only when the lookup throws.
                id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            }
            catch (Exception e)
            {
                id = -1;
            }
            return id;
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private View footerView;
            private LetterSpacingTextView footerText;

            public FooterViewHolder(View itemView)
            {
                super(itemView);
                this.footerView = itemView;

                // Makes the footer full width with a 20 dp gap above it, and gives it the same
                // letter spacing, line spacing and body typeface as the title.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = DisplayHelper.getInstance(footerView.getContext()).dpToPx(20);
                footerView.setLayoutParams(params);

                footerText = (LetterSpacingTextView) footerView.findViewById(R.id.tv_footer);
                footerText.setCustomLetterSpacing(0.3f);
                int lineExtraSpace = DisplayHelper.getInstance(footerView.getContext()).dpToPx(15);
                footerText.setLineSpacing(lineExtraSpace, 0);
                DisplayHelper.getInstance(footerView.getContext()).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_10, new TextView[]{footerText});
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private View itemView;
            private RelativeLayout iconWrapper;
            private ImageView iconView;
            private ImageView downView;
            private ImageView comingSoonView;
            private TextView nameView;
            private ImageView leftIconView;

            private int iconSize;
            private String packageName = "";
            private boolean selected = false;

            public ItemViewHolder(View itemView)
            {
                super(itemView);

                // One third of the screen width matches the three-span grid. For example, a screen
                // 1080 pixels wide gives 360-pixel cells, and integer division drops any
                // remainder.
                int itemWidth = DisplayConstants.screenSize.x / 3;

                this.itemView = itemView;
                this.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                iconWrapper = (RelativeLayout) this.itemView.findViewById(R.id.icon_wrapper);
                iconView = (ImageView) this.itemView.findViewById(R.id.iv_icon);
                comingSoonView = (ImageView) this.itemView.findViewById(R.id.iv_comingsoon);
                leftIconView = (ImageView) this.itemView.findViewById(R.id.iv_left);
                downView = (ImageView) this.itemView.findViewById(R.id.iv_down);
                nameView = (TextView) this.itemView.findViewById(R.id.tv_name);

                DisplayHelper displayHelper = DisplayHelper.getInstance(this.itemView.getContext());

                // The wrapper, the icon and the coming-soon overlay are all set to the same 70 dp
                // square, so the overlay covers the icon exactly.
                iconSize = displayHelper.dpToPx(70);

                if (displayHelper != null)
                {
                    displayHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.di_11, new TextView[]{nameView});

                    iconWrapper.getLayoutParams().width = iconSize;
                    iconWrapper.getLayoutParams().height = iconSize;

                    iconView.getLayoutParams().width = iconSize;
                    iconView.getLayoutParams().height = iconSize;

                    comingSoonView.getLayoutParams().width = iconSize;
                    comingSoonView.getLayoutParams().height = iconSize;

                    // On scale-adjusted displays, the label moves down by the di_20 dimension.
                    if (displayHelper.isScaleAdjusted())
                    {
                        int topMargin = (int) displayHelper.dimenToPx(R.dimen.di_20);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                        params.topMargin = topMargin;
                        nameView.setLayoutParams(params);
                    }
                }

                this.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Taps do nothing until onBindViewHolder marks the row as launching and a
                        // listener is set. The fragment's listener then calls launchOrOpenStore.
                        if (selected && listener != null)
                        {
                            listener.onPackageSelected(packageName);
                        }
                    }
                });
            }

            public void setPackageName(String packageName)
            {
                this.packageName = packageName;
            }
        }
    }
}
