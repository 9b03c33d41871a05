/*
 * Runs an APM monitoring session for a game. init checks the cloud-control strategy, creates the
 * scene, memory, resource and optional GPU monitors, registers them, starts native monitoring and
 * then marks the module ready. After that, markLevelLoad, markLevelLoadCompleted and markLevelFin
 * bracket each scene, and the tag calls mark spans inside it. Each of these scene and tag calls
 * passes through checkFeatureEnabled and forwards to GPMNativeHelper with the current level id.
 * Scene state lives in instance fields that these methods share. A static semaphore lets
 * reportStartUpFinish, which can be called at any time, post the startup time only after init has
 * succeeded.
 */
package com.valneria.gpm.apm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.matrix.backtrace.Backtrace;
import com.valneria.gpm.portal.ApmPortal;
import com.valneria.gpm.service.StartupService;
import com.valneria.gpm.template.BaseApmSession;
import com.valneria.gpm.template.CCStrategyTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import perf.apm.core.config.ApmConfig;
import perf.apm.core.dcls.DclsChecker;
import perf.apm.core.monitor.MemoryMonitor;
import perf.apm.core.stepevent.StepEventReporter;
import perf.apm.core.util.ActivityUtil;
import perf.apm.core.util.ApmLog;
import perf.apm.core.util.ContextHolder;
import perf.apm.core.util.DeviceUtil;
import perf.apm.core.util.SessionUtil;
import perf.apm.core.util.ValuePair;

@SuppressLint("NewApi")
public class ApmSessionController extends BaseApmSession {

    /**
     * Elapsed-realtime stamp of the first reportStartUpFinish call. Zero means it has not been
     * reported yet; once it is set, later calls return early.
     */
    private static long startElapsedTime;
    /**
     * Set by init from checkVersionChanged just before startUpSignal is released, so the reporter
     * thread reads this run's value instead of the default false.
     */
    private static boolean versionChanged = false;
    /**
     * Starts with zero permits, so the startup reporter thread blocks in acquire until init
     * releases one, which it does only on its success path.
     */
    private static Semaphore startUpSignal = new Semaphore(0);

    /**
     * Set by setOpenId. When it is still null at init, syncOpenId sends the last stored name to
     * native code instead.
     */
    private String userName = null; //openId
    /**
     * Filled in by init only when the base class's ccTemplate is an APMCCStrategy. While it is
     * null, checkFeatureEnabled rejects every gated call.
     */
    private APMCCStrategy ccStrategy = null;

    //level
    private int levelSeqNo = 30000;
    /**
     * markLevelLoad copies levelSeqNo into this and then increments the counter, so the first
     * scene gets 30000 and the next 30001. The tag and finish calls reuse the id of the scene that
     * is open.
     */
    private int currentLevelId = 30000;
    /**
     * Non-null only between markLevelLoad and markLevelFin. beginTag, the ext-tag calls and
     * markLevelLoadCompleted refuse to run without it.
     */
    private String sceneName = null;

    /**
     * Blocks a second markLevelLoadCompleted for the same scene. Both markLevelLoad and
     * markLevelFin clear it.
     */
    private boolean levelLoaded = false;
    /**
     * Set by markLevelFin and cleared by markLevelLoad. markLevelLoad reads it when deciding
     * whether a repeated scene name is a duplicate.
     */
    private boolean levelFinished = false;
    /**
     * Last value given to setQuality. markLevelLoad passes it to native code with each new level.
     */
    private int quality = 0;

    /**
     * Created in init. checkDclsByQcc and checkDclsByQccAlt return -1 while it is null.
     */
    private DclsChecker dclsChecker = null;
    /**
     * Ensures markLevelLoad queries GPU info and sets the Qualcomm flag only once per controller.
     */
    private boolean gfxInitialized = false;
    /**
     * Holds the open nested tags of the current scene, at most 8 deep. markLevelLoad clears it so
     * tags do not carry over to a new scene.
     */
    private Stack<String> tagStack = new Stack<>();
    /**
     * Created in init. markLevelLoad and markLevelFin notify it of scene changes.
     */
    private SceneMonitor sceneMonitor = null;
    /**
     * Created in init. It is told the current scene name, and gets null between scenes.
     */
    private MemoryMonitor memoryMonitor = null;
    /**
     * Created in init and used here only by being registered with MonitorRegistry.
     */
    private ResourceMonitor resourceMonitor = null;
    /**
     * Built on first use by whichever of postStepEvent or linkStepEventSession first passes the
     * feature check.
     */
    private StepEventReporter stepEventReporter = null;
    /**
     * Set only at the end of a successful init. checkFeatureEnabled and enableStepEvent refuse
     * calls until then.
     */
    private boolean apmInited = false;
    private boolean sdkInitialized = false;
    /**
     * Set once saveBuglyVersion has written its entry, so later calls skip the preferences read.
     */
    private boolean buglyInfoWritten = false;

    /**
     * Both values are in seconds: the server time given to syncServerTime, and the local
     * wall-clock seconds at that moment. They are forwarded to native code as a pair.
     */
    private long serverTime = 0;
    private long localSyncTime = 0;

    /**
     * Started at the very end of a successful init.
     */
    private StartupService startupService = new StartupService();
    /**
     * Created only on Android 10 (API 29) and above. Otherwise it stays null and is left out of
     * the registered monitors.
     */
    private GpuMonitor gpuMonitor = null;

    /**
     * Wall-clock milliseconds at markLevelLoad. markLevelLoadCompleted subtracts it to get
     * levelLoadDuration: a start of 1000 and a completion at 3500 give 2500 ms.
     */
    private long levelLoadStartTime = 0;
    private int levelLoadDuration = 0;

    /**
     * All arguments go straight to BaseApmSession. No monitor or native setup happens until init.
     */
    public ApmSessionController(String appId, String appVersion,
                                CCStrategyTemplate ccStrategy, ApmConfig apmCfg,
                                ApmPortal portal,
                                DeviceUtil deviceUtil) {
        super(appId, appVersion, ccStrategy, apmCfg, portal, deviceUtil);
    }


    /**
     * Writes a fixed library key and version string into a private preferences file. The write is
     * skipped when the stored value already equals that version.
     */
    private void saveBuglyVersion() {

        String library = "b563002ef4";
        String version = "8.0.17.2.2.13";

        // Nothing can be stored without a context, so the method returns without setting the
        // written flag.
        if (appContext == null) {
            return;
        }

        if (!buglyInfoWritten) {
            SharedPreferences buglySdkInfo = null;
            String versionCache = null;
            buglySdkInfo = appContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            if (buglySdkInfo != null) {
                // A missing key reads as "N/A", which differs from the version string, so a first
                // run always writes.
                versionCache = buglySdkInfo.getString(library, "N/A");
                if (versionCache != null && !versionCache.equals("N/A")
                        && versionCache.equals(version)) {
                    // Returns without setting the written flag, so the next call reads preferences
                    // again.
                    return;
                }
                SharedPreferences.Editor editor = buglySdkInfo.edit();
                editor.putString(library, version);
                // commit writes synchronously, so the entry is stored before the flag is set.
                editor.commit();
                buglyInfoWritten = true;
            }
        }
    }

    /**
     * Joins SDK_VERSION and SDK_LOGIC_VERSION with "#", compares the result with the value stored
     * last time, then stores the current one. A first run reads "N/A" and so reports a change.
     */
    private boolean checkVersionChanged() {
        String currentVersion = Constants.SDK_VERSION + "#" + Constants.SDK_LOGIC_VERSION;
        String lastVersion = "";
        // This local shadows the static field of the same name; init assigns the returned value to
        // that field.
        boolean versionChanged = false;

        if (appContext != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                lastVersion = sharedPreferences.getString("apm_version_check", "N/A");
                versionChanged = !lastVersion.equals(currentVersion);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("apm_version_check", currentVersion);
                    editor.commit();
                }
            }
        }

        ApmLog.debug("currentVersion :" + currentVersion + " " + lastVersion + " "  + versionChanged);

        return versionChanged;
    }

    /**
     * Turns on debug and verbose logging in Java and native code when a flag file exists at a
     * fixed path outside the app's own storage.
     */
    private static void checkDebugFlagFile() {
        File dbgFile = new File("/data/local/tmp/__apmtmode");
        if (dbgFile.exists()) {
            enableVerboseDebug();
        }
    }

    /**
     * Looks first for the flag file in the app's private files directory. It falls back to the
     * fixed outside path only when that file is absent.
     */
    private void checkDebugFileInContext(Context ctx) {
        File flagFile = ctx.getFileStreamPath("__apmtmode");
        if (flagFile != null && flagFile.exists()) {
            enableVerboseDebug();
            return;
        }

        checkDebugFlagFile();
    }

    /**
     * Keeps the stored user name and the native open id in step. A name set earlier is saved;
     * otherwise the last saved name is sent to native code.
     */
    private void syncOpenId() {

        // When setOpenId already ran, this saves the same value a second time.
        if (userName != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", userName);
                    editor.commit();
                }
            }
        }

        if (userName == null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Without a saved name, the default "APM_HN" is read, so native code still
                // receives an id on a first run.
                String lastUserName = sharedPreferences.getString("apm_user_name", "APM_HN");
                ApmLog.debug("retrive last login name : " +  lastUserName);
                if (lastUserName != null) {
                    GPMNativeHelper.setOpenId(lastUserName);
                }
            }
        }

    }

    /**
     * Static so that the static checkDebugFlagFile can call it. It raises both the Java logger and
     * the native side to debug and verbose levels.
     */
    private static void enableVerboseDebug() {
        ApmLog.notice("verbose mode");
        ApmLog.enableDebug();
        ApmLog.enableVerbose();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }

    /**
     * Creates an empty private file named tri_init by opening and closing it. Failures are only
     * printed and do not stop init.
     */
    private void createInitFlagFile() {

        FileOutputStream flagStream;

        try {
            flagStream = appContext.openFileOutput("tri_init", Context.MODE_PRIVATE);
            if (flagStream == null) {
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            // Closing right away keeps the file empty and releases the descriptor.
            flagStream.close();
        } catch (IOException ex)  {
            ex.printStackTrace();
        }
    }

    /**
     * Records when startup finished and posts it from a background thread once init has succeeded.
     * Only the first call does anything.
     */
    public static void reportStartUpFinish() {

        if (startElapsedTime != 0) {
            return;
        }

        // Taken on the caller's thread, so the stamp reflects the moment of the call rather than
        // when the thread runs.
        startElapsedTime = SystemClock.elapsedRealtime();

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                long startUpTime = 0;
                try {
                    // The process start time is read only above API 24; on API 24 and below, 0 is
                    // posted instead.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        startUpTime = android.os.Process.getStartElapsedRealtime();
                    }
                    // waits until init has finished
                    startUpSignal.acquire();
                    // Reads versionChanged after acquire, so it sees the value init set just
                    // before releasing the permit.
                    GPMNativeHelper.postStartUpTime(startElapsedTime, startUpTime, versionChanged);
                } catch (Exception ex) {
                    // An interrupted acquire also lands here, and then nothing is posted.
                    ApmLog.error("post startUpTime error: " + ex.getMessage());
                }
            }
        };

        // A separate thread is needed because acquire may block until init completes.
        Thread reportStartUpThread = new Thread(runnable);
        reportStartUpThread.setName("APM-startUpFinishThread");
        reportStartUpThread.start();
    }

    /**
     * if feature is controlled by QCC, check its status
     * @param funcName function Name
     * @param tagName setting keyword
     * @return if feature is enabled
     */
    private boolean checkFeatureEnabled(String funcName, String tagName) {

        if (ccStrategy == null) {
            ApmLog.error("funcname: " + funcName + " cc is null");
            return false;
        }

        // Checked after the null test, so a failed or pending init blocks every gated call even
        // when CC allows the feature.
        if (!apmInited) {
            ApmLog.error("APM module inited failed");
            return false;
        }

        if (!ccStrategy.isFeatureEnabled(tagName)) {
            ApmLog.notice("funcname: " + funcName + " disabled by qcc");
            return false;
        }

        return true;
    }

    /**
     * Gated by POST_STEP_EVENT. The reporter is built on first use from the app context and the
     * base config.
     */
    @Override
    public void postStepEvent(final String stepEventType, final int networkType, final int networkSuff,
                              final int battLevel, final String ssid, final String macAddr,
                              final boolean needWifiSpeed, final boolean needRouterSpeed) {

        if (!checkFeatureEnabled("postStepEvent", "POST_STEP_EVENT")) {
            return;
        }

        if (stepEventReporter == null) {
            stepEventReporter = new StepEventReporter(appContext, config);
        }

        stepEventReporter.post(stepEventType, networkType, networkSuff, battLevel, ssid, macAddr);

    }

    /**
     * Unlike checkFeatureEnabled, this needs no feature flag. It only requires a successful init
     * and a strategy.
     */
    @Override
    public void enableStepEvent() {

        if(!apmInited){
            ApmLog.error( "APM module inited failed");
            return;
        }

        if (ccStrategy == null) {
            return;
        }

        ccStrategy.enableApmStepEvent();
    }

    /**
     * Shares the POST_STEP_EVENT gate and the lazily built reporter with postStepEvent, then ties
     * the reporter to the given player id.
     */
    @Override
    public void linkStepEventSession(final String playerId) {

        if (!checkFeatureEnabled("linkStepEventSession", "POST_STEP_EVENT")) {
            return;
        }

        if (stepEventReporter == null) {
            stepEventReporter = new StepEventReporter(appContext, config);
        }

        if (stepEventReporter != null) {
            stepEventReporter.linkSession(playerId);
        } else {
            ApmLog.error("linkStepEventSession error, portal is null");
            return;
        }

    }

    /**
     * Starts tracking a new scene. It takes a fresh session UUID, resets tags, does one-time GPU
     * setup, finishes any open scene, assigns a new level id, and makes a native call with quality
     * and session.
     */
    @Override
    public void markLevelLoad(String sceneName) {

        if (!checkFeatureEnabled("markLevelLoad", "MARK_LEVEL_LOAD")) {
            return;
        }

        if (sceneName == null) {
            ApmLog.error(getErrorMessage(102));
            return;
        }

        //generate session id
        UUID uuid = UUID.randomUUID();
        // The UUID becomes this scene's session id and is also passed to levelControl below, so
        // each scene load gets a new session.
        SessionUtil.setSession(config.getAppVersion(), config.getAppId(), uuid.toString());

        if (tagStack != null) {
            // Tags belong to one scene; clearing drops any that the previous scene left open.
            tagStack.clear();
        }

        if (!gfxInitialized) {
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(appContext, false);
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());

            String vendor = gpuInfo.getVendor();
            ApmLog.debug(vendor + " " + gpuInfo.getRender() + "  " + gpuInfo.getVersion());


            // The Qualcomm GFX path is offered only on Android 10 and above with a vendor equal to
            // qualcomm, ignoring case. CC may still turn it off, so the monitor reads the
            // resulting flag back from the strategy.
            boolean enableQcom = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "qualcomm".equalsIgnoreCase(vendor));
            ccStrategy.resetEnabledQualcommGfx(enableQcom);
            sceneMonitor.setQualcommGfxEnabled(ccStrategy.isFeatureEnabled("QUALCOMM_GFX"));


            gfxInitialized = true;
        }


        // Repeating the name of the scene that is still open is dropped, so a duplicate call
        // restarts neither timing nor the level id.
        if (this.sceneName != null && sceneName.equals(this.sceneName) && !levelFinished) {
            ApmLog.error("MarkLevelLoad: scene name is the same, sceneName : " + this.sceneName);
            ApmLog.trace(-1, "markLevelLoad repeated: " + sceneName + ", filtered");

            return;
        }

        // A different name while a scene is open first finishes the old one. Loading B over an
        // open A sends the finish for A's id before B takes the next id.
        if (this.sceneName != null) {
            markLevelFin();
            ApmLog.trace(0, "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
        }

        levelFinished = false;
        levelLoaded = false;

        // An empty name is replaced by a fixed placeholder, so native code does not receive an
        // empty scene name.
        if (sceneName.length() == 0) {
            sceneName = "A_DEF_NULL_";
        }

        this.sceneName = sceneName;
        memoryMonitor.setScene(this.sceneName);

        currentLevelId = levelSeqNo;
        levelSeqNo += 1;

        ValuePair<Integer, Boolean> networkInfo = DeviceInfoProvider.getNetworkInfo(appContext);
        GPMNativeHelper.setNativeNetworkType(networkInfo.getFirst().intValue(), networkInfo.getSecond().booleanValue());

        String gameActivity = ActivityUtil.getActivityName();
        ApmLog.debug(" main activity :" + gameActivity);
        GPMNativeHelper.setGameActivity(gameActivity);

        // Passes code 1 with the level id, quality, name and session UUID. markLevelLoadCompleted
        // and markLevelFin send codes 2 and 3 with the same id.
        GPMNativeHelper.levelControl(currentLevelId, 1, quality, sceneName, uuid.toString());

        if (ccStrategy != null && ccStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            GPMNativeHelper.readLowMemInfoMmap();
        }

        ApmLog.info("MarkLevelLoad, Level : " + sceneName);
        if (sceneMonitor != null) {
            sceneMonitor.onLevelLoad();
        }

        // Taken last, so the measured load time excludes the setup work above.
        levelLoadStartTime = System.currentTimeMillis();
        ApmLog.trace(0, "markLevelLoad: " + sceneName);


    }


    /**
     * Accepts one completion per open scene and records the load time since markLevelLoad.
     */
    @Override
    public void markLevelLoadCompleted() {

        if (!checkFeatureEnabled("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }

        if (this.sceneName == null) {
            ApmLog.error("MarkLevelloadCompleted:  no current scene marked");

            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "MarkLevelloadCompleted:  no current scene marked");
            }
            return;
        }

        // A second completion for the same scene is rejected until markLevelLoad or markLevelFin
        // resets the flag.
        if (levelLoaded == true) {
            ApmLog.error("MarkLevelloadCompleted:  the current level is loaded, " + this.sceneName);

            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "MarkLevelloadCompleted:  the current level is loaded, " + this.sceneName);
            }
            return;
        }

        levelLoaded = true;

        GPMNativeHelper.levelControl(currentLevelId, 2, 0, this.sceneName, "");

        // Cast to int, so a duration beyond Integer.MAX_VALUE ms (about 24.8 days) would wrap.
        levelLoadDuration = (int) (System.currentTimeMillis() - levelLoadStartTime);

        ApmLog.info("scene loaded time: " + this.sceneName + " " + levelLoadDuration);

        if (ApmLog.isTraceEnabled()) {
            ApmLog.trace(0, "MarkLevelloadCompleted:  " + this.sceneName);
        }
    }

    /**
     * Ends the open scene. It sends the native finish with the network type, calls endScene, then
     * clears the scene so tag and completion calls are refused until the next load.
     */
    @Override
    public void markLevelFin() {

        if (!checkFeatureEnabled("markLevelFin", "MARK_LEVEL_FIN")) {
            return;
        }

        if (this.sceneName == null) {
            ApmLog.error("markLevelFin, no scene marked");
            ApmLog.trace(-1, "markLevelFin, no scene marked");
            return;
        }

        levelFinished = true;
        levelLoaded = false;

        // Unlike in markLevelLoad, the third levelControl argument here is the first value of the
        // network pair, not the quality.
        ValuePair deviceInfo = DeviceInfoProvider.getNetworkInfo(appContext);
        GPMNativeHelper.levelControl(currentLevelId, 3, (Integer) deviceInfo.getFirst(), this.sceneName, "");
        ApmLog.info("markLevelFin, Level : " + this.sceneName + " " + deviceInfo);
        GPMNativeHelper.endScene();

        // The name is kept only for the trace line written after the field is cleared.
        String sceneNameTmp = this.sceneName;
        this.sceneName = null;
        memoryMonitor.setScene(null);

        if (sceneMonitor != null) {
            sceneMonitor.onLevelFin();
        }

        ApmLog.trace(0, "markLevelFin, sceneName: " + sceneNameTmp);

    }

    /**
     * Pushes a tag inside the current scene. It rejects a missing scene, a null name, a ninth
     * nested tag, and a name equal to the tag on top.
     */
    @Override
    public void beginTag(String tagName) {

        if (!checkFeatureEnabled("beginTag", "TAG_FUNC")) {
            return;
        }

        if (this.sceneName == null) {
            ApmLog.error("AddTag ERROR, no current scene marked");

            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "beginTagError, no scene marked");
            }
            return;
        }

        if (tagName == null) {
            ApmLog.error("AddTag ERROR, TagName is null");
            return;
        }

        // With 8 tags already open, the ninth is refused, so the depth never exceeds 8.
        if (tagStack.size() >= 8) {
            ApmLog.error("AddTag ERROR, reaches max limit 8, return");
            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "AddTag ERROR, reaches max limit 8");
            }
            return;
        }

        // Only the top is compared, so A, B, A is allowed but A, A is not.
        if (tagStack.size() != 0 && tagStack.peek().equals(tagName)) {
            ApmLog.error("AddTag ERROR, equals the last TagName : " + tagName);
            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "AddTag ERROR, equals the last TagName : " + tagName);
            }
            return;
        }

        tagStack.push(tagName);

        GPMNativeHelper.levelControl(currentLevelId, 11, 0, tagName, "");
        ApmLog.info("BeginTag: " + tagName + " in Level " + this.sceneName);

        if (ApmLog.isTraceEnabled()) {
            ApmLog.trace(0, "BeginTag: " + tagName);
        }

    }

    /**
     * Pops the most recent tag and sends code 13 with its name. It checks only the stack, not
     * whether a scene is open.
     */
    @Override
    public void endTag() {

        if (!checkFeatureEnabled("endTag", "TAG_FUNC")) {
            return;
        }

        if (tagStack.size() == 0) {
            ApmLog.error("EndTag ERROR, there's no tag marked");
            if (ApmLog.isTraceEnabled()) {
                ApmLog.trace(-1, "EndTag ERROR, there's no tag marked");
            }
            return;
        }
        String tagName = tagStack.pop();

        GPMNativeHelper.levelControl(currentLevelId, 13, 0, tagName, "");

        if (ApmLog.isTraceEnabled()) {
            ApmLog.trace(0, "endTag");
        }

    }

    /**
     * Ext tags are not kept on tagStack, so no depth limit or duplicate check applies. Each begin
     * and end just sends its name, with code 15 or 16.
     */
    @Override
    public void beginExtTag(String tagName) {

        if (!checkFeatureEnabled("beginExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (this.sceneName == null) {
            ApmLog.error("beginExtTag error, there's no scene been marked");
            return;
        }

        if (tagName == null) {
            ApmLog.error("AddTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(currentLevelId, 15, 0, tagName, "");

        ApmLog.info("beginExtTag: " + tagName + " in Level " + this.sceneName);

    }

    /**
     * Sends code 16 with the given name. It needs the same scene and non-null name checks as
     * beginExtTag.
     */
    @Override
    public void endExtTag(String tagName) {

        if (!checkFeatureEnabled("endExtTag", "EXT_TAG_FUNC")) {
            return;
        }

        if (this.sceneName == null) {
            ApmLog.error("endExtTag error, there's no scene been marked");
            return;
        }

        if (tagName == null) {
            ApmLog.error("endExtTag ERROR, TagName is null");
            return;
        }

        GPMNativeHelper.levelControl(currentLevelId, 16, 0, tagName, "");

        if (ApmLog.isTraceEnabled()) {
            ApmLog.trace(0, "endTag");
        }
    }


    /**
     * Forwarded with no feature or init check, unlike the tag calls.
     */
    @Override
    public void beginExclude() {
        GPMNativeHelper.beignExclude();
    }

    @Override
    public void endExclude() {
        GPMNativeHelper.endExclude();
    }

    /**
     * Stored as well as forwarded, because markLevelLoad resends it for each new level.
     */
    @Override
    public void setQuality(int quality) {
        this.quality = quality;
        GPMNativeHelper.setQuality(quality);
    }

    /**
     * Null ids are ignored. Otherwise the id is saved under the preference key that syncOpenId
     * reads at init, then sent to native code.
     */
    @Override
    public void setOpenId(String openId) {
        if (openId == null) {
            return;
        }
        userName = openId;

        if (appContext != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("apm_user_name", userName);
                    editor.commit();
                }

            }
        }


        GPMNativeHelper.setOpenId(openId);

        if (ApmLog.isTraceEnabled()) {
            ApmLog.trace(0, "setOpenId: " + openId);
        }
    }

    @Override
    public void setTargetFramerate(int targetFramerate) {
        GPMNativeHelper.setTargetFramerate(targetFramerate);
    }

    @Override
    public void setDeviceClass(int deviceClass) {
        GPMNativeHelper.setDeviceClass(deviceClass);
    }

    @Override
    public void setExtraString(String key, String value) {
    }

    /**
     * A null or empty value is only logged; it is still forwarded to native code.
     */
    @Override
    public void setRevisedVersion(String revisedVersion) {
        if (revisedVersion == null || revisedVersion.isEmpty()) {
            ApmLog.error("VersionName is NULL or is empty");
        }
        GPMNativeHelper.setRevisedVersion(revisedVersion);
    }

    @Override
    public void syncServerTime(long serverTimeSeconds) {
        this.serverTime = serverTimeSeconds;
        // Wall-clock milliseconds divided by 1000, so 5123 ms becomes 5 s, matching the server
        // value's unit.
        this.localSyncTime = System.currentTimeMillis() / 1000;

        GPMNativeHelper.syncServerTime(this.serverTime, this.localSyncTime);
    }

    /**
     * Gated by POST_TRACK_STATE. Position and velocity go to native code unchanged.
     */
    @Override
    public void postCoordinates(float fX, float fY, float fZ,
                                float fVx, float fVy, float fVz) {

        if (!checkFeatureEnabled("postCoordinates", "POST_TRACK_STATE")) {
            return;
        }

        GPMNativeHelper.postCoordinates(fX, fY, fZ, fVx, fVy, fVz);
    }

    @Override
    public void postDyeingEvent(int eventId, String content) {
        if (!checkFeatureEnabled("postDyeingEvent", "POST_EVENT")) {
            return;
        }

        // Blank content or the literal "NA" is sent as null: "  " and "NA" both become null, while
        // "na" is kept because equals is case-sensitive.
        if (content != null && (content.trim().length() == 0 || "NA".equals(content))) {
            content = null;
        }
        GPMNativeHelper.postEvent(eventId, content);
    }

    @Override
    public void postMapData(String eventId, Map<String, String> params) {
    }

    /**
     * Returns -1 when there is no strategy, when DEF_DCLS is off, or when no checker exists yet;
     * otherwise it returns the checker's own result. Unlike the scene calls, it does not need
     * apmInited.
     */
    @Override
    public int checkDclsByQcc(String identifier, String logDir, String identifierFieldNames) {

        if (ccStrategy == null) {
            ApmLog.error("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            ApmLog.error("checkDCLSByQcc: disabled by qcc");
            return -1;
        }

        if (dclsChecker == null) {
            return -1;
        }

        return dclsChecker.checkByQcc(identifier, logDir, identifierFieldNames);

    }

    /**
     * Same gates as checkDclsByQcc, routed to checkByQccAlt.
     */
    @Override
    public int checkDclsByQccAlt(String identifier, String logDir, String identifierFieldNames) {

        if (ccStrategy == null) {
            ApmLog.error("checkDCLSByQcc: cc is null");
            return -1;
        }

        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            ApmLog.error("checkDCLSByQcc: disabled by qcc");
            return -1;
        }

        if (dclsChecker == null) {
            return -1;
        }

        return dclsChecker.checkByQccAlt(identifier, logDir, identifierFieldNames);

    }

    /**
     * Same CC gates as the other DCLS checks, with an extra app key passed through to the checker.
     */
    @Override
    public int checkDclsByString(String identifier, String logDir, String identifierFieldNames, String appKeyParam) {

        if (ccStrategy == null) {
            ApmLog.error("checkDCLSByString: cc is null");
            return -1;
        }

        if (!ccStrategy.isFeatureEnabled("DEF_DCLS")) {
            ApmLog.error("checkDCLSByString: disabled by qcc");
            return -1;
        }

        return dclsChecker.checkByString(identifier, logDir, identifierFieldNames, appKeyParam);

    }

    /**
     * Turns on the debug level only, without the verbose level that the flag files also enable.
     */
    @Override
    public void enableDebugMode() {
        ApmLog.enableDebug();
        GPMNativeHelper.enableDebugMode();
    }

    /**
     * Maps fixed error codes to messages. An unknown code yields a message with the number, so 7
     * gives "unknown error: 7".
     */
    @Override
    public String getErrorMessage(int error) {
        switch (error) {
            case 0:
                return "";
            case 100:
                return "MarkLevelLoad, AppId is null";
            case 101:
                return "MarkLevelLoad, context is null";
            case 102:
                return "MarkLevelLoad, SceneName is null";
            case 103:
                return "MarkLevelLoad, CC disabled";
            case 104:
                return "MarkLevelLoad, Same scene name";
            case 110:
                return "MarkLevelLoadCompleted, AppId is null";
            case 111:
                return "MarkLevelLoadCompleted, apm disabled";
            case 112:
                return "MarkLevelloadCompleted, no scene set";
            case 113:
                return "MarkLevelloadCompleted, current level is loaded";
            case 120:
                return "MarkLevelFin, appid is null";
            case 121:
                return "MarkLevelFin, apm disabled";
            case 122:
                return "MarkLevelFin, no scene set";
            case 123:
                return "MarkLevelFin, context is null";
            case 130:
                return "InitContext, init more than once";
            case 131:
                return "InitContext, context is null";
            case 132:
                return "InitContext, CC disabled";
            case 133:
                return "InitContext, exception occurred";
            default:
                return "unknown error: " + error;
        }
    }

    /**
     * One-time setup. It returns -1 when called again, 10003 when CC disables x86 collection, the
     * module or INIT, and 0 on success.
     */
    @Override
    public int init(String context, String signature, boolean isDebug) {

        if (sdkInitialized) {
            return -1;
        }

        saveBuglyVersion();
        // Set before any check that can fail, so even an init that returned 10003 cannot be
        // retried.
        sdkInitialized = true;

        // Created before the CC checks. The DCLS calls, which test only the strategy and DEF_DCLS,
        // can then work after a 10003 return.
        if (dclsChecker == null) {
            dclsChecker = new DclsChecker(appContext, context, portal);
        }

        // The flag files are checked before isDebug, so either source can turn logging on.
        checkDebugFileInContext(appContext);
        if (isDebug) {
            enableDebugMode();
        }

        createInitFlagFile();

        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(appContext, true);
        // A failure to set GFX info is logged and does not stop init.
        try {
            GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
        } catch (Exception e) {
            ApmLog.error("NativeSetGfxInfo Error");
        }


        // The strategy is taken from the base class template only when it has the APM type.
        if (this.ccTemplate instanceof APMCCStrategy) {
            this.ccStrategy = (APMCCStrategy) this.ccTemplate;
        }

        if (DeviceUtil.isX86()) {
            if (ccStrategy.isFeatureEnabled("X86_OPEN_COLLECT") == false) {
                ApmLog.error("x86 collection disabled by cc");
                return 10003;
            }
        }

        // The startup message goes out on its own thread before the module and INIT checks, so it
        // is sent even when init then returns 10003.
        if (ccStrategy.isFeatureEnabled("LAUNCH_MSG")) {

            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try {
                        Random generator = new Random();
                        GPMNativeHelper.packetAndSendByTDM("apm_startup", 0, 0, 0, "NA",
                                (Integer) DeviceInfoProvider.getNetworkInfo(appContext).getFirst(), System.currentTimeMillis(),
                                0, generator.nextInt(), config.getAppId(), config.getAppVersion(), config.getAppVersion(), "NA");
                    } catch (Exception ex) {
                        ApmLog.error("SendbootMsg error: " + ex.getMessage());
                    }
                }
            };

            Thread startupThread = new Thread(runnable);
            startupThread.setName("APM-startupThread");
            startupThread.start();
        }

        if (!ccStrategy.checkModuleEnabled()) {
            ApmLog.error("disabled by CC Strategy, init failed");
            return 10003;
        }

        if (!ccStrategy.isFeatureEnabled("INIT")) {
            ApmLog.error("init disabled by CC strategy, init failed");
            return 10003;
        }

        ApmLog.notice("APM SDK VERSION: 817");

        ContextHolder.init(appContext);


        // Runs after ContextHolder is set and before the monitors start, sending a saved open id
        // to native code when none was given yet.
        syncOpenId();

        if (memoryMonitor == null) {
            memoryMonitor = new MemoryMonitor();
            memoryMonitor.init(appContext);
        }

        if (sceneMonitor == null) {
            sceneMonitor = new SceneMonitor(appContext, ccStrategy);
        }

        if (resourceMonitor == null) {
            resourceMonitor = new ResourceMonitor(appContext, ccStrategy);
        }

        if (gpuMonitor == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                gpuMonitor = new GpuMonitor(appContext, ccStrategy);
            }
        }

        GPMNativeHelper.setGameActivity(ActivityUtil.getActivityName());

        // The scene, memory and resource monitors are registered unconditionally; the GPU monitor
        // is added only when it was created.
        List<BaseMonitor> monitors = new ArrayList<>();
        monitors.add(sceneMonitor);
        monitors.add(memoryMonitor);
        monitors.add(resourceMonitor);
        if (gpuMonitor != null) {
            monitors.add(gpuMonitor);
        }

        MonitorRegistry.register(appContext, monitors);

        // Only sceneMonitor is started here; native monitoring is started next.
        sceneMonitor.start();

        GPMNativeHelper.startNativeMonitoring();

        // Backtrace support is optional: any Throwable, including a missing native library, is
        // caught and init continues.
        if (ccStrategy.isFeatureEnabled("TRACE_THREAD")) {
            try{
                ApmLog.info("init with backtrace");
                System.loadLibrary("ApmBacktrace");
                Backtrace.k().e(appContext.getApplicationContext()).a();
            }catch(Throwable e){
                ApmLog.info("failed to find backtrace lib");
            }
        }

        ApmLog.info("ValneRia INIT SUCCESSED");

        // The order matters. apmInited and versionChanged must be set before the release lets a
        // waiting reportStartUpFinish thread post.
        apmInited = true;
        versionChanged = checkVersionChanged();
        startUpSignal.release();


        startupService.start(appContext, ccStrategy);

        return 0;
    }

}
