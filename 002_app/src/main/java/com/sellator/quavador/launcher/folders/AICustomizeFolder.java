/*
 * Lets the user pick a preferred app for each of six categories (live, video, music, ktv, story
 * and education) from spinners, and saves each pick to shared preferences. Inflation fills every
 * spinner with only its placeholder entry. Hiding the folder posts message 101, whose DataLoadTask
 * reads the saved packages and rebuilds the item lists off the main thread. The task then refills
 * the adapters, sets initialized and posts 102 a second later to move each spinner onto its saved
 * pick. The listeners ignore selections until initialized is true; after that, each one maps a
 * spinner position back to a package on a new thread and saves it. Spinner position p matches
 * listed index p - 1 because listedPackages filters packages by the same rules as the build*List
 * methods.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.sellator.quavador.R;
import com.sellator.quavador.analyze.live.LiveDexController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.AppTypeInfo;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;

import education.EducationController;
import app.ktv.KtvController;
import app.karaoke2.MusicController;
import app.story.StoryController;
import app.video2.VideoController2;
import app.widget.SpinnerTextAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each category keeps four parallel pieces of state: a spinner, an adapter over a display list,
 * the display list itself and a saved index among the listed packages. loadSpinnerData writes the
 * lists and indices, refreshSpinnerUi copies the lists into the adapters, and applySelections
 * turns the indices into spinner positions.
 */
public class AICustomizeFolder extends FolderBase {
    /**
     * The tab that onKeyMenu and refreshSpinnerUi pass to focusTab; it is used as is and never
     * changes.
     */
    final int tabIndex = 4;
    // 101: reload the spinner data in the background; 102: apply the saved selections
    Handler handler = new Handler() {
        // The Handler is built without an explicit Looper, so messages arrive on the looper of the
        // thread that constructed this folder. Any what value other than 101 or 102 is ignored.
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            System.out.println("msg:" + msg);
            int what = msg.what;
            if (what != 101) {
                if (what != 102) {
                    return;
                }
                AICustomizeFolder.this.applySelections();
                return;
            }
            // A new task is created for each message because an AsyncTask instance can execute
            // only once. The empty argument array is passed through to checkData, which does not
            // read it.
            new DataLoadTask().execute(new String[0]);
        }
    };
    /**
     * Spinners stay null until onFinishInflate looks them up. The key handlers and applySelections
     * dereference them directly, so they rely on inflation having finished first.
     */
    private Spinner liveSpinner = null;
    private Spinner videoSpinner = null;
    private Spinner musicSpinner = null;
    private Spinner ktvSpinner = null;
    private Spinner storySpinner = null;
    private Spinner educationSpinner = null;
    /**
     * Each adapter is created once over the placeholder list from onFinishInflate. Later loads
     * refill it in place through clear and addAll rather than replacing it.
     */
    private ArrayAdapter liveAdapter = null;
    private ArrayAdapter videoAdapter = null;
    private ArrayAdapter musicAdapter = null;
    private ArrayAdapter ktvAdapter = null;
    private ArrayAdapter storyAdapter = null;
    private ArrayAdapter educationAdapter = null;
    /**
     * Display lists always start with the numbered placeholder, followed by one entry per listed
     * package. loadSpinnerData replaces these fields with new lists on a worker thread, and
     * refreshSpinnerUi reads them on the main thread afterwards.
     */
    private ArrayList liveList = null;
    private ArrayList videoList = null;
    private ArrayList musicList = null;
    private ArrayList ktvList = null;
    private ArrayList storyList = null;
    private ArrayList educationList = null;
    /**
     * Stored by every constructor before the framework calls onFinishInflate, which reads it right
     * away.
     */
    private Context context = null;
    /**
     * Index of the saved package among the listed packages, or -1 when it is not listed. ktvIndex,
     * storyIndex and educationIndex hold the same kind of value for their categories.
     * applySelections adds one to each to get a spinner position.
     */
    private int liveSelected = 0;
    private int videoSelected = 0;
    private int musicSelected = 0;
    private int ktvIndex = 0;
    private int storyIndex = 0;
    private int educationIndex = 0;
    private String logTag = "AICustomizeFolder";
    /**
     * Becomes true only after the first successful load has refilled the adapters. Until then a
     * reported selection is only logged, so the placeholder's position 0 cannot overwrite a stored
     * preference with the category's default constant.
     */
    private boolean initialized = false;

    /**
     * All six listeners follow the same steps with their own controller, preference key and
     * default constant. Only this one passes null labels, so a live package counts only if it is
     * installed, which matches buildLiveList.
     */
    class LiveSelectListener implements AdapterView.OnItemSelectedListener {
        LiveSelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.liveList.get(position)));
                // The package lookup and the preference write run on a new thread. The anonymous
                // Thread uses the final position captured from this event, not the spinner's
                // current selection.
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_LIVE;
                            // Position 0 is the "unspecified" entry and keeps the default
                            // constant. Any other position is read as index position - 1 among the
                            // packages the spinner lists. Example: position 3 saves the third
                            // listed package.
                            if (position > 0) {
                                // The listed packages are rebuilt here because liveList holds
                                // display text, not package names. If getAppList returns null,
                                // listedPackages returns null and this get throws into the catch
                                // below, so nothing is saved.
                                pname = (String) AICustomizeFolder.this.listedPackages(LiveDexController.getInstance(AICustomizeFolder.this.context).getAppList(), null).get(position - 1);
                            }
                            // A new SharedPrefsCtl is made for each save, over the file that
                            // SettingInfo names. loadSpinnerData reads the same
                            // "defaultPackageLive" key, so both places must use the same key
                            // string.
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageLive", pname);
                        } catch (Exception e) {
                            // Any exception is only logged and the earlier preference stays as it
                            // was. This includes an index past the end when fewer packages qualify
                            // now than when the list was built.
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Unlike the live listener, this one passes the controller's label map. An uninstalled package
     * with a non-empty label therefore still counts, matching buildVideoList.
     */
    class VideoSelectListener implements AdapterView.OnItemSelectedListener {
        VideoSelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.videoList.get(position)));
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_VIDEO;
                            if (position > 0) {
                                // Example: for packages [a, b, c] where only a is installed, b has
                                // a label and c has none, the listed packages are [a, b]. Position
                                // 2 saves b, and position 3 throws into the catch.
                                pname = (String) AICustomizeFolder.this.listedPackages(VideoController2.getInstance(AICustomizeFolder.this.context).getAppList(), VideoController2.getInstance(AICustomizeFolder.this.context).getAppListMap()).get(position - 1);
                            }
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageVideo", pname);
                        } catch (Exception e) {
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Same steps as the video listener, using MusicController's app list and label map, the key
     * defaultPackageMusic and DEFAULT_PACKAGE_MUSIC.
     */
    class MusicSelectListener implements AdapterView.OnItemSelectedListener {
        MusicSelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.musicList.get(position)));
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_MUSIC;
                            if (position > 0) {
                                pname = (String) AICustomizeFolder.this.listedPackages(MusicController.getInstance(AICustomizeFolder.this.context).getAppList(), MusicController.getInstance(AICustomizeFolder.this.context).getAppListMap()).get(position - 1);
                            }
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageMusic", pname);
                        } catch (Exception e) {
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Same steps as the video listener, using KtvController, the key defaultPackageKtv and
     * DEFAULT_PACKAGE_KTV.
     */
    class KtvSelectListener implements AdapterView.OnItemSelectedListener {
        KtvSelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.ktvList.get(position)));
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_KTV;
                            if (position > 0) {
                                pname = (String) AICustomizeFolder.this.listedPackages(KtvController.getInstance(AICustomizeFolder.this.context).getAppList(), KtvController.getInstance(AICustomizeFolder.this.context).getAppListMap()).get(position - 1);
                            }
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageKtv", pname);
                        } catch (Exception e) {
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Story reads getRegisteredPackages and getDisplayNames instead of getAppList and
     * getAppListMap. buildStoryList and loadSpinnerData use the same pair, so positions stay
     * aligned.
     */
    class StorySelectListener implements AdapterView.OnItemSelectedListener {
        StorySelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.storyList.get(position)));
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_STORY;
                            if (position > 0) {
                                pname = (String) AICustomizeFolder.this.listedPackages(StoryController.getInstance(AICustomizeFolder.this.context).getRegisteredPackages(), StoryController.getInstance(AICustomizeFolder.this.context).getDisplayNames()).get(position - 1);
                            }
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageStory", pname);
                        } catch (Exception e) {
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Education pairs getRegisteredPackages with getLabels. buildEducationList and loadSpinnerData
     * use the same pair.
     */
    class EducationSelectListener implements AdapterView.OnItemSelectedListener {
        EducationSelectListener() {
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long itemId) {
            if (!AICustomizeFolder.this.initialized) {
                MyLog.d(AICustomizeFolder.this.logTag, "initializing...");
            } else {
                MyLog.d(AICustomizeFolder.this.logTag, "select:" + ((String) AICustomizeFolder.this.educationList.get(position)));
                new Thread() {
                    @Override // java.lang.Thread, java.lang.Runnable
                    public void run() {
                        try {
                            String pname = AppTypeInfo.DEFAULT_PACKAGE_EDUCATION;
                            if (position > 0) {
                                pname = (String) AICustomizeFolder.this.listedPackages(EducationController.getInstance(AICustomizeFolder.this.context).getRegisteredPackages(), EducationController.getInstance(AICustomizeFolder.this.context).getLabels()).get(position - 1);
                            }
                            SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                            sharedPrefsCtl.save(AICustomizeFolder.this.context, "defaultPackageEducation", pname);
                        } catch (Exception e) {
                            MyLog.e(AICustomizeFolder.this.logTag, "spinner " + e.toString());
                        }
                    }
                }.start();
            }
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public boolean onKeyMenu(KeyEvent event) {
        // Focus moves to tab tabIndex once per press. The key is
        // consumed on both down and up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(this.tabIndex);
        }
        return true;
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public boolean onKeyNavigate(KeyEvent event) {
        // Only the video spinner consumes navigation keys. With focus on any other spinner, or on
        // no spinner, the method returns false and leaves the event unhandled here.
        if (this.videoSpinner.isFocused()) {
            return true;
        }
        return false;
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public boolean onKeyConfirm(KeyEvent event) {
        // The confirm key is consumed while any of the six spinners has focus.
        if (this.liveSpinner.isFocused() || this.videoSpinner.isFocused() || this.musicSpinner.isFocused() || this.storySpinner.isFocused() || this.ktvSpinner.isFocused() || this.educationSpinner.isFocused()) {
            return true;
        }
        return false;
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public boolean onKeyBack(KeyEvent event) {
        // Back is consumed only while the live spinner has focus; from any other view it returns
        // false.
        if (this.liveSpinner.isFocused()) {
            return true;
        }
        return false;
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase, android.view.View.OnFocusChangeListener
    public synchronized void onFocusChange(View view, boolean gainFocus) {
        if (gainFocus && view.getTag() != null) {
            this.contentView = view;
        }
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public void showFolder() {
    }

    @Override // com.sellator.quavador.launcher.folders.base.FolderBase
    public void hideFolder() {
        // Any pending 101 is removed before a new one is posted. Several hides within a second
        // therefore collapse into one reload, run a second after the last hide. Within this class
        // this is the only place that schedules a reload, since showFolder does nothing.
        this.handler.removeMessages(101);
        this.handler.sendEmptyMessageDelayed(101, 1000L);
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onFinishInflate() {
        // The superclass finishes inflation first so that findViewById below can find the spinners
        // in the inflated layout.
        super.onFinishInflate();
        // Applied to the application context before any adapter is built. refreshSpinnerUi applies
        // it again before refilling the adapters.
        ScreenUtils.setCustomDensity(this.context.getApplicationContext());
        // emptyList is true, so each spinner starts with only its placeholder and no controller is
        // queried during inflation. The same five steps repeat below for each category.
        this.liveList = buildLiveList(this.context, true);
        this.liveSpinner = (Spinner) findViewById(R.id.settings_spinner_live);
        // The spinner is passed to the adapter together with the list. The list object given here
        // is the one refreshSpinnerUi later clears through the adapter.
        this.liveAdapter = new SpinnerTextAdapter(this.context, 17367049, this.liveList, this.liveSpinner);
        this.liveSpinner.setAdapter((SpinnerAdapter) this.liveAdapter);
        this.liveSpinner.setFocusable(true);
        this.liveSpinner.setClickable(true);
        // Because the listener is attached now, the spinner's first reported selection arrives
        // while initialized is still false and is ignored.
        this.liveSpinner.setOnItemSelectedListener(new LiveSelectListener());
        this.videoList = buildVideoList(this.context, true);
        this.videoSpinner = (Spinner) findViewById(R.id.settings_spinner_video);
        this.videoAdapter = new SpinnerTextAdapter(this.context, 17367049, this.videoList, this.videoSpinner);
        this.videoSpinner.setAdapter((SpinnerAdapter) this.videoAdapter);
        this.videoSpinner.setFocusable(true);
        this.videoSpinner.setClickable(true);
        this.videoSpinner.setOnItemSelectedListener(new VideoSelectListener());
        this.musicList = buildMusicList(this.context, true);
        this.musicSpinner = (Spinner) findViewById(R.id.settings_spinner_music);
        this.musicAdapter = new SpinnerTextAdapter(this.context, 17367049, this.musicList, this.musicSpinner);
        this.musicSpinner.setAdapter((SpinnerAdapter) this.musicAdapter);
        this.musicSpinner.setFocusable(true);
        this.musicSpinner.setClickable(true);
        this.musicSpinner.setOnItemSelectedListener(new MusicSelectListener());
        this.ktvList = buildKtvList(this.context, true);
        this.ktvSpinner = (Spinner) findViewById(R.id.settings_spinner_ktv);
        this.ktvAdapter = new SpinnerTextAdapter(this.context, 17367049, this.ktvList, this.ktvSpinner);
        this.ktvSpinner.setAdapter((SpinnerAdapter) this.ktvAdapter);
        this.ktvSpinner.setFocusable(true);
        this.ktvSpinner.setClickable(true);
        this.ktvSpinner.setOnItemSelectedListener(new KtvSelectListener());
        this.storyList = buildStoryList(this.context, true);
        this.storySpinner = (Spinner) findViewById(R.id.settings_spinner_story);
        this.storyAdapter = new SpinnerTextAdapter(this.context, 17367049, this.storyList, this.storySpinner);
        this.storySpinner.setAdapter((SpinnerAdapter) this.storyAdapter);
        this.storySpinner.setFocusable(true);
        this.storySpinner.setClickable(true);
        this.storySpinner.setOnItemSelectedListener(new StorySelectListener());
        this.educationList = buildEducationList(this.context, true);
        this.educationSpinner = (Spinner) findViewById(R.id.settings_spinner_education);
        this.educationAdapter = new SpinnerTextAdapter(this.context, 17367049, this.educationList, this.educationSpinner);
        this.educationSpinner.setAdapter((SpinnerAdapter) this.educationAdapter);
        this.educationSpinner.setFocusable(true);
        this.educationSpinner.setClickable(true);
        this.educationSpinner.setOnItemSelectedListener(new EducationSelectListener());
    }

    /**
     * Inflates the folder layout for type. The spinners are wired up in onFinishInflate.
     */
    public static FolderBase createFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    /**
     * Checks the spinners in a fixed order and returns the first one that has focus. It returns
     * null when focus is elsewhere, which refreshSpinnerUi treats as no focus to restore.
     */
    private Spinner getFocusedSpinner() {
        if (this.liveSpinner.isFocused()) {
            return this.liveSpinner;
        }
        if (this.videoSpinner.isFocused()) {
            return this.videoSpinner;
        }
        if (this.musicSpinner.isFocused()) {
            return this.musicSpinner;
        }
        if (this.ktvSpinner.isFocused()) {
            return this.ktvSpinner;
        }
        if (this.educationSpinner.isFocused()) {
            return this.educationSpinner;
        }
        if (this.storySpinner.isFocused()) {
            return this.storySpinner;
        }
        return null;
    }

    /**
     * Each constructor stores the context right after the superclass call, before inflation
     * reaches onFinishInflate.
     */
    public AICustomizeFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public AICustomizeFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public AICustomizeFolder(Context context) {
        super(context);
        setContext(context);
    }

    private void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Linear search that returns the first index whose element equals pkg. For example, b in [a,
     * b, b] gives 1. It returns -1 for an empty or null pkg, a null list or no match. It also
     * returns -1 when any exception is caught, such as a non-String element failing the cast, so
     * callers only need to handle -1.
     */
    private int indexOfPackage(String pkg, ArrayList packages) {
        if (TextUtils.isEmpty(pkg) || packages == null) {
            return -1;
        }
        try {
            for (int i = 0; i < packages.size(); i++) {
                if (pkg.equals((String) packages.get(i))) {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The packages that a category's spinner lists, in its order: installed, or with a label. */
    private ArrayList listedPackages(ArrayList pkgs, HashMap labels) {
        // A null source list gives null, not an empty list. indexOfPackage turns that into -1,
        // while the listeners' get throws into their catch.
        if (pkgs == null) {
            return null;
        }
        // Order follows pkgs. A package that appears twice in pkgs is listed twice here, just as
        // the build methods show it twice, so positions still line up.
        ArrayList listed = new ArrayList();
        for (Object pkg : pkgs) {
            // This test mirrors the build methods: a package counts if it is installed, or if it
            // has a non-empty label. With labels null the second test is skipped, so only
            // installed packages count.
            if (BaseUtils.checkPackageInstalled(this.context, (String) pkg) || (labels != null && !TextUtils.isEmpty((CharSequence) labels.get(pkg)))) {
                listed.add(pkg);
            }
        }
        return listed;
    }

    /**
     * Called from onPostExecute on the main thread. It returns false and changes nothing if any
     * live, video or music spinner or adapter is null; otherwise it refills all six and returns
     * true.
     */
    private boolean refreshSpinnerUi() {
        MyLog.d(this.logTag, "update all sp ui++");
        if (this.liveSpinner == null || this.liveAdapter == null || this.videoSpinner == null || this.videoAdapter == null || this.musicSpinner == null || this.musicAdapter == null) {
            return false;
        }
        // The focused spinner is remembered and focus moves to tab tabIndex while the items are
        // replaced. The same spinner gets focus back at the end.
        Spinner view = getFocusedSpinner();
        if (view != null) {
            Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(this.tabIndex);
        }
        ScreenUtils.setCustomDensity(this.context.getApplicationContext());
        // Each adapter is cleared, refilled from the list that loadSpinnerData built and then
        // notified, so its spinner shows the new entries. The same four steps repeat for every
        // category.
        this.liveAdapter.clear();
        this.liveAdapter.addAll(this.liveList);
        this.liveAdapter.notifyDataSetChanged();
        this.liveSpinner.invalidate();
        this.videoAdapter.clear();
        this.videoAdapter.addAll(this.videoList);
        this.videoAdapter.notifyDataSetChanged();
        this.videoSpinner.invalidate();
        this.musicAdapter.clear();
        this.musicAdapter.addAll(this.musicList);
        this.musicAdapter.notifyDataSetChanged();
        this.musicSpinner.invalidate();
        this.ktvAdapter.clear();
        this.ktvAdapter.addAll(this.ktvList);
        this.ktvAdapter.notifyDataSetChanged();
        this.ktvSpinner.invalidate();
        this.storyAdapter.clear();
        this.storyAdapter.addAll(this.storyList);
        this.storyAdapter.notifyDataSetChanged();
        this.storySpinner.invalidate();
        this.educationAdapter.clear();
        this.educationAdapter.addAll(this.educationList);
        this.educationAdapter.notifyDataSetChanged();
        this.educationSpinner.invalidate();
        // Returns focus to the spinner that had it before the refill; when no spinner had focus,
        // it stays on the tab.
        if (view != null) {
            view.requestFocus();
        }
        MyLog.d(this.logTag, "update all sp ui--");
        return true;
    }

    /**
     * Runs in doInBackground on a worker thread, with the same null guard as refreshSpinnerUi. It
     * writes only list and index fields, which onPostExecute reads once the task finishes.
     * Exceptions from the controllers or build methods are not caught here.
     */
    private boolean loadSpinnerData() {
        MyLog.d(this.logTag, "update all sp data");
        if (this.liveSpinner == null || this.liveAdapter == null || this.videoSpinner == null || this.videoAdapter == null || this.musicSpinner == null || this.musicAdapter == null) {
            return false;
        }
        // One SharedPrefsCtl serves all six reads, over the same SettingInfo file that the
        // listeners write to.
        SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
        // For each category, the saved package is read, falling back to the category's default
        // constant when none is stored. Its index is then taken among the packages that category's
        // spinner lists, with -1 meaning not listed.
        String defaultLive = sharedPrefsCtl.load(this.context, "defaultPackageLive", AppTypeInfo.DEFAULT_PACKAGE_LIVE);
        // If the saved package is no longer installed it drops out of the listed live packages.
        // The index is then -1, and applySelections later shows the placeholder.
        this.liveSelected = indexOfPackage(defaultLive, listedPackages(LiveDexController.getInstance(this.context).getAppList(), null));
        // Built with the same filter as listedPackages, so entry i + 1 of this list names the
        // package at listed index i.
        this.liveList = buildLiveList(this.context, false);
        String defaultVideo = sharedPrefsCtl.load(this.context, "defaultPackageVideo", AppTypeInfo.DEFAULT_PACKAGE_VIDEO);
        // Video, music and ktv pass their label maps, so labelled but uninstalled packages stay
        // listed and can be selected again.
        this.videoSelected = indexOfPackage(defaultVideo, listedPackages(VideoController2.getInstance(this.context).getAppList(), VideoController2.getInstance(this.context).getAppListMap()));
        this.videoList = buildVideoList(this.context, false);
        String defaultMusic = sharedPrefsCtl.load(this.context, "defaultPackageMusic", AppTypeInfo.DEFAULT_PACKAGE_MUSIC);
        this.musicSelected = indexOfPackage(defaultMusic, listedPackages(MusicController.getInstance(this.context).getAppList(), MusicController.getInstance(this.context).getAppListMap()));
        this.musicList = buildMusicList(this.context, false);
        String defaultKtv = sharedPrefsCtl.load(this.context, "defaultPackageKtv", AppTypeInfo.DEFAULT_PACKAGE_KTV);
        this.ktvIndex = indexOfPackage(defaultKtv, listedPackages(KtvController.getInstance(this.context).getAppList(), KtvController.getInstance(this.context).getAppListMap()));
        this.ktvList = buildKtvList(this.context, false);
        String defaultStory = sharedPrefsCtl.load(this.context, "defaultPackageStory", AppTypeInfo.DEFAULT_PACKAGE_STORY);
        this.storyIndex = indexOfPackage(defaultStory, listedPackages(StoryController.getInstance(this.context).getRegisteredPackages(), StoryController.getInstance(this.context).getDisplayNames()));
        this.storyList = buildStoryList(this.context, false);
        String defaultEducation = sharedPrefsCtl.load(this.context, "defaultPackageEducation", AppTypeInfo.DEFAULT_PACKAGE_EDUCATION);
        this.educationIndex = indexOfPackage(defaultEducation, listedPackages(EducationController.getInstance(this.context).getRegisteredPackages(), EducationController.getInstance(this.context).getLabels()));
        this.educationList = buildEducationList(this.context, false);
        return true;
    }

    /**
     * Runs from message 102, after initialized is already true. A selection change that these
     * calls cause therefore reaches the listeners, which store the package for the new position.
     */
    private void applySelections() {
        // Entry 0 of every spinner is the "unspecified" placeholder, so a package at index i among
        // the listed packages sits at spinner position i + 1. Example: a saved package at index
        // 2 selects position 3. A saved package that was not found gives -1, which lands on
        // position 0.
        this.liveSpinner.setSelection(this.liveSelected + 1);
        this.videoSpinner.setSelection(this.videoSelected + 1);
        this.musicSpinner.setSelection(this.musicSelected + 1);
        this.ktvSpinner.setSelection(this.ktvIndex + 1);
        this.storySpinner.setSelection(this.storyIndex + 1);
        this.educationSpinner.setSelection(this.educationIndex + 1);
    }

    /**
     * With emptyList true, only the placeholder is returned and no controller is touched.
     * Otherwise validIndex numbers the added entries, not their source positions. For pkgs [a, b,
     * c] with only a and c installed, the list reads 0) placeholder, 1) name of a, 2) name of c.
     */
    private ArrayList buildLiveList(Context ctx, boolean emptyList) {
        ArrayList liveList = new ArrayList();
        liveList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            // When emptyList is false the controller's list must be non-null, since size() is
            // called on it directly.
            ArrayList pkgs = LiveDexController.getInstance(ctx).getAppList();
            HashMap pMaps = LiveDexController.getInstance(ctx).getAppListMap();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                // only installed live apps are listed
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    // The shown text is the installed app's name looked up by package, not the
                    // controller's label.
                    String appName = BaseUtils.getApplicationNameByPackageName(ctx, label);
                    liveList.add(validIndex + ")" + appName);
                    validIndex++;
                }
            }
        }
        return liveList;
    }

    /**
     * Installed packages are listed under their app name. An uninstalled package with a non-empty
     * label appears as its label followed by the not-found text in angle brackets. Packages with
     * neither are skipped. Example: a installed, b uninstalled with label L and c with no label
     * give 0) placeholder, 1) name of a, 2) L<not-found text>.
     */
    private ArrayList buildVideoList(Context ctx, boolean emptyList) {
        ArrayList videoList = new ArrayList();
        videoList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            ArrayList pkgs = VideoController2.getInstance(ctx).getAppList();
            HashMap pMaps = VideoController2.getInstance(ctx).getAppListMap();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                String appName;
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    appName = validIndex + ")" + BaseUtils.getApplicationNameByPackageName(ctx, label);
                } else if (!TextUtils.isEmpty((CharSequence) pMaps.get(label))) {
                    appName = displayLabel + labelOfPkg + nameNotFound;
                } else {
                    // The continue also skips validIndex++, so skipped packages leave no gap in
                    // the numbering.
                    continue;
                }
                videoList.add(appName);
                validIndex++;
            }
        }
        return videoList;
    }

    /**
     * Same rules as buildVideoList, reading from MusicController.
     */
    private ArrayList buildMusicList(Context ctx, boolean emptyList) {
        ArrayList musicList = new ArrayList();
        musicList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            // The same two MusicController calls feed listedPackages in the music listener and in
            // loadSpinnerData.
            ArrayList pkgs = MusicController.getInstance(ctx).getAppList();
            HashMap pMaps = MusicController.getInstance(ctx).getAppListMap();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                String appName;
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    appName = validIndex + ")" + BaseUtils.getApplicationNameByPackageName(ctx, label);
                } else if (!TextUtils.isEmpty((CharSequence) pMaps.get(label))) {
                    appName = displayLabel + labelOfPkg + nameNotFound;
                } else {
                    continue;
                }
                musicList.add(appName);
                validIndex++;
            }
        }
        return musicList;
    }

    /**
     * Same rules as buildVideoList, reading KtvController's app list and label map.
     */
    private ArrayList buildKtvList(Context ctx, boolean emptyList) {
        ArrayList ktvList = new ArrayList();
        ktvList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            ArrayList pkgs = KtvController.getInstance(ctx).getAppList();
            HashMap pMaps = KtvController.getInstance(ctx).getAppListMap();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                String appName;
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    appName = validIndex + ")" + BaseUtils.getApplicationNameByPackageName(ctx, label);
                } else if (!TextUtils.isEmpty((CharSequence) pMaps.get(label))) {
                    appName = displayLabel + labelOfPkg + nameNotFound;
                } else {
                    continue;
                }
                ktvList.add(appName);
                validIndex++;
            }
        }
        return ktvList;
    }

    /**
     * Same rules as buildVideoList, but packages come from getRegisteredPackages and labels from
     * getDisplayNames.
     */
    private ArrayList buildStoryList(Context ctx, boolean emptyList) {
        ArrayList storyList = new ArrayList();
        storyList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            ArrayList pkgs = StoryController.getInstance(ctx).getRegisteredPackages();
            HashMap pMaps = StoryController.getInstance(ctx).getDisplayNames();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                String appName;
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    appName = validIndex + ")" + BaseUtils.getApplicationNameByPackageName(ctx, label);
                } else if (!TextUtils.isEmpty((CharSequence) pMaps.get(label))) {
                    appName = displayLabel + labelOfPkg + nameNotFound;
                } else {
                    continue;
                }
                storyList.add(appName);
                validIndex++;
            }
        }
        return storyList;
    }

    /**
     * Same rules as buildVideoList, with packages from getRegisteredPackages and labels from
     * getLabels.
     */
    private ArrayList buildEducationList(Context ctx, boolean emptyList) {
        ArrayList educationList = new ArrayList();
        educationList.add("0)" + ctx.getResources().getString(R.string.unspecified));
        if (!emptyList) {
            ArrayList pkgs = EducationController.getInstance(ctx).getRegisteredPackages();
            HashMap pMaps = EducationController.getInstance(ctx).getLabels();
            String nameNotFound = "<" + ctx.getResources().getString(R.string.app_name_not_found) + ">";
            int validIndex = 1;
            for (int i = 0; i < pkgs.size(); i++) {
                String label = (String) pkgs.get(i);
                String displayLabel = validIndex + ")";
                String labelOfPkg = (String) pMaps.get(label);
                String appName;
                if (BaseUtils.checkPackageInstalled(ctx, label)) {
                    appName = validIndex + ")" + BaseUtils.getApplicationNameByPackageName(ctx, label);
                } else if (!TextUtils.isEmpty((CharSequence) pMaps.get(label))) {
                    appName = displayLabel + labelOfPkg + nameNotFound;
                } else {
                    continue;
                }
                educationList.add(appName);
                validIndex++;
            }
        }
        return educationList;
    }

    /**
     * Loads data in doInBackground and applies it in onPostExecute on the main thread. The String
     * result is only a flag: non-empty means the load succeeded.
     */
    private class DataLoadTask extends AsyncTask<String, Integer, String> {
        @Override // android.os.AsyncTask
        protected String doInBackground(String... params) {
            // Runs on a worker thread. loadSpinnerData reads the spinner fields here only for its
            // null check.
            return checkData(params);
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... result) {
            updateProgress(result);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, which lets onResult touch the adapters and
            // spinners.
            onResult(result);
        }

        protected String checkData(String... items) {
            // null means the null guard failed. onResult then does nothing, initialized keeps its
            // value and no selections are applied.
            if (AICustomizeFolder.this.loadSpinnerData()) {
                return "success";
            }
            return null;
        }

        protected void onResult(String result) {
            // Adapters are refilled before initialized becomes true. Saved positions are applied a
            // second later through 102, and any pending 102 is removed first so only one apply
            // runs.
            if (!TextUtils.isEmpty(result)) {
                AICustomizeFolder.this.refreshSpinnerUi();
                AICustomizeFolder.this.initialized = true;
                AICustomizeFolder.this.handler.removeMessages(102);
                AICustomizeFolder.this.handler.sendEmptyMessageDelayed(102, 1000L);
            }
        }

        protected void updateProgress(Integer... items) {
        }
    }
}
