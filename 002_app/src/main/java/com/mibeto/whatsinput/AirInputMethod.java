/*
 * Runs an input method service that pairs a pinyin keyboard with a remote message channel. On
 * creation it binds BackService, which exchanges JSON messages such as InputStart and InputFinish
 * and sends back text for InputMessageDispatcher, and PinyinDecoderService, whose AIDL decoder is
 * stored in the shared ImeSession. Key events go through onKeyDown and onKeyUp to the candidate
 * and keyboard containers, then to processKey, which maps key codes to characters and picks a
 * handler by the current ImeState. Those handlers edit the session buffer, call updateAfterChoice
 * to query the decoder, and commit text through the current InputConnection. onStartCommand takes
 * intent extras carrying messages, speech-recognition status and key-repeat requests, which worker
 * threads replay through this service's own key handlers or through Instrumentation.
 */
package com.mibeto.whatsinput;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.ScreenUtils;
import com.sellator.quavador.utils.WordsUtils;
import com.sylelin.inputmethod.R;
import com.mibeto.inputmethod.keyboard.SkbContainer;
import com.mibeto.inputmethod.keyboard.InputModeSwitcher;
import com.mibeto.inputmethod.pinyin.CandidatesContainer;
import com.mibeto.inputmethod.pinyin.PinyinDecoderService;
import com.mibeto.inputmethod.pinyin.PinyinDecoder;
import com.mibeto.inputmethod.utils.ImsConstant;
import com.mibeto.whatsinput.beans.InputFinish;
import com.mibeto.whatsinput.beans.InputStart;
import com.mibeto.whatsinput.server.BackServiceBinder;
import com.mibeto.whatsinput.server.BackServiceListener;
import com.mibeto.whatsinput.server.ExHttpConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.device.AccessibilityUtil;
import inputmethod.InputMessageDispatcher;
import inputmethod.Logger;
import inputmethod.SettingsManager;
import inputmethod.VoiceBroadcaster;
import config.ConfigManager;

/**
 * IME主服务,绑定后台服务
 */
public class AirInputMethod extends InputMethodService{
    /**
     * Log tag shared by this class and its inner callbacks and threads.
     */
    private String logTag = "AirInputMethod";

    /**
     * Screen wake lock taken in onStartInputView through acquireWakeLock and dropped in
     * onFinishInputView through releaseWakeLock; it is null whenever no lock is held, so at most
     * one lock is held at a time.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Decoding state shared with InputModeSwitcher (handed over in onCreate) and passed to the
     * candidates container when candidates are redrawn. It is set to null in onDestroy.
     */
    private ImeSession mSession;
    /**
     * Candidates view taken from the keyboard container in onCreateCandidatesView. It stays null
     * until that runs with a keyboard already inflated, and showCandidates and resetCandidates
     * check for null before using it.
     */
    private CandidatesContainer mCandidatesContainer;
    private Context appContext;
    /**
     * True between onStartInputView and onFinishInputView. The key-repeat worker thread reads it
     * to decide whether simulated keys go to this service's own onKeyDown and onKeyUp or are
     * injected through Instrumentation.
     */
    private boolean inputStarted = false;
    /**
     * Editor description from the latest onStartInput call.
     */
    EditorInfo editorInfo;
    SkbContainer keyboardContainer;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP in filterKeyEvent. keyUpHandler sends its
     * delayed key-up broadcast only if this is still false when the message arrives.
     */
    private boolean keyPressed = false;
    /**
     * Thread running the current simulateKeyRepeat loop. queueKeyRepeat polls it until it ends
     * before starting the next request, so repeat requests never overlap.
     */
    private Thread simulateThread = null;
    /**
     * Read from a named preference file in onCreate and set by the "input.action.voice.disable"
     * intent action. While true, each onStartInputView hides the keyboard's voice input.
     */
    private boolean disableVoiceInput = false;
    /**
     * Connection for the pinyin decoder. bindPinyinDecoder creates it lazily and
     * unbindPinyinService resets it to null, so a later bind builds a fresh one.
     */
    private PinyinServiceConnection mPyService = null;
    /**
     * Receives the decoder binder and stores its proxy on the session, creating a session first if
     * none exists yet.
     */
    private final class PinyinServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyLog.d(logTag, "py dec connect");
            try{
                if(mSession == null){
                    mSession = new ImeSession();
                }
                // Every decoder call in ImeSession goes through this proxy and can throw
                // RemoteException if the service process dies.
                mSession.decoder = PinyinDecoder.Stub.asInterface(service);
            }catch(Exception e){
                MyLog.d(logTag, e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyLog.d(logTag, "py dec disconnect");
            // Clearing the proxy lets bindPinyinDecoder bind again, because it only binds while
            // the session has no decoder.
            mSession.decoder = null;
        }
    }

    public AirInputMethod() {
        // Preallocates an extracted-text request with hints of 100000 characters and 10000 lines;
        // getInputText builds its own request with larger limits.
        extractedTextRequest = new ExtractedTextRequest();
        extractedTextRequest.hintMaxChars = 100000;
        extractedTextRequest.hintMaxLines = 10000;
    }

    /**
     * Commits text to the focused editor inside one batch edit and returns false only when no
     * editor is connected. With clearComposing set, it first deletes up to 100000 characters on
     * each side of the cursor, which empties any field shorter than that, so the text replaces the
     * whole content.
     */
    public boolean commitText(String text, boolean clearComposing){
        final InputConnection ic = getCurrentInputConnection();
        if(ic == null){
            return false;
        }
        ic.beginBatchEdit();
        if(clearComposing){
            ic.deleteSurroundingText(100000, 100000);
        }
        ic.commitText(text, text.length());
        ic.endBatchEdit();
        return true;
    }

    /**
     * Binds PinyinDecoderService through the application context, but only while the session has
     * no decoder. Returns true when a decoder is already present or bindService accepts the
     * request, and false when bindService refuses. The proxy arrives later through
     * PinyinServiceConnection, so the decoder is still null right after this returns.
     */
    private boolean bindPinyinDecoder(Context context){
        MyLog.d(logTag, "startPinyinDecoderService");
        if(mSession.decoder == null){
            Intent service = new Intent();
            service.setClass(context, PinyinDecoderService.class);
            if(mPyService == null){
                mPyService = new PinyinServiceConnection();
            }
            if(context.getApplicationContext().bindService(service, mPyService, Context.BIND_AUTO_CREATE)){
                MyLog.d(logTag, "startPinyinDecoderService success");
                return true;
            }else{
                MyLog.e(logTag, "startPinyinDecoderService failed");
                return false;
            }
        }
        return true;
    }

    /**
     * processKey returns false for every key in BYPASS. It folds APP_COMPLETION back into IDLE on
     * the next key, and sends each other state to its own handler.
     */
    public enum ImeState {
        STATE_BYPASS, // bypass the event to other apk
        STATE_IDLE, // don't in composing mode
        STATE_INPUT, // input composed character
        STATE_COMPOSING, // composing text is being edited
        STATE_PREDICT, // predict
        STATE_APP_COMPLETION, // completion from user application
    }

    /**
     * The body is empty, so the calls in onStartInputView and onFinishInputView only build their
     * message strings.
     */
    void logState(String logMsg){
    }

    /**
     * Current input state, written by the key handlers, onChoiceTouched, updateAfterChoice and
     * onDisplayCompletions. resetState does nothing while it is already IDLE.
     */
    public ImeState imeState = ImeState.STATE_IDLE;
    /**
     * Applies text messages that arrive from the back-service listener and from the
     * "asr.input.msg" extra in onStartCommand.
     */
    private InputMessageDispatcher imsDispatcher = new InputMessageDispatcher();
    /**
     * Listener registered with BackService. onOpen sends an InputStart JSON with the current field
     * text, but only while input is active, so a newly opened channel sees what the editor holds.
     * onMessage hands each incoming text to the dispatcher; onStart and onStop do nothing.
     */
    private BackServiceListener.Stub backListener = new BackServiceListener.Stub() {
        @Override
        public void onOpen() {
            if(isInputStarted()){
                InputStart action = new InputStart();
                action.text = getInputText();
                sendMessageToService(action.toJson());
            }
        }

        @Override
        public void onMessage(String text) {
            imsDispatcher.dispatch(AirInputMethod.this, text);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {

        }
    };
    /**
     * Posts work to the handler created when this service was constructed, so worker threads such
     * as restartBackService can run code on that thread.
     */
    void postOnUi(Runnable server) {
        handler.post(server);
    }
    private Handler handler = new Handler();
    private BackServiceBinder binder = null;
    /**
     * On connect it stores the proxy and registers backListener. On disconnect it asks the old
     * proxy to stop the back service, ignoring any failure, and drops the reference so
     * sendMessageToService and registerListener become no-ops until it connects again.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo(logTag, "onServiceConnected");
            binder = BackServiceBinder.Stub.asInterface(service);
            registerListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logInfo(logTag, "onServiceDisconnected");
            if(binder != null){
                try {
                    binder.stopBackService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            binder = null;
        }
    };

    /**
     * Does nothing until the back service is connected; remote failures are only printed.
     */
    private void registerListener() {
        if(binder == null)
            return;
        try {
            binder.registerListener(backListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * BIND_AUTO_CREATE starts BackService if it is not running. The boolean result is ignored, and
     * binder is only set later in the connection callback.
     */
    private void bindBackService() {
        Logger.logInfo(logTag, "bindBackService");
        try {
            bindService(new Intent(this, BackService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * unbindService throws when the connection is not bound; that case is logged and the
     * connection is still dropped.
     */
    private void unbindPinyinService(){
        Logger.logInfo(logTag, "unbindPinyinService");
        if(mPyService != null){
            try{
                unbindService(mPyService);
            }catch(Exception e){
                MyLog.d(logTag, "unbind py dec error!");
            }
            mPyService = null;
        }
    }
    /**
     * Passes null to registerListener in place of backListener, using the same remote call as
     * registration.
     */
    private void unregisterListener() {
        if(binder == null)
            return;
        try {
            binder.registerListener(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The listener is removed first, while binder is still usable. connection is a final field set
     * at construction, so the unbind is attempted every time and its failures are only printed.
     */
    private void unbindBackService() {
        Logger.logInfo(logTag, "unbindService");
        unregisterListener();
        if(connection != null) {
            try {
                unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the session, binds both services, loads settings, applies configuration to
     * ConfigManager, then creates InputModeSwitcher and hands it the session. It broadcasts a
     * start command and an "ims.ready" status at the end.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo(logTag, "onCreate");
        appContext = this;
        ScreenUtils.setCustomDensity(appContext);
        // Must come before bindPinyinDecoder, which reads mSession.decoder; the decoder callback
        // also writes into this session.
        mSession = new ImeSession();
        bindBackService();
        try {
            // Sets up the SettingsManager singleton with the default preferences before later
            // static checks such as isPredictionEnabled run; any failure is swallowed.
            SettingsManager.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        }catch (Exception ex) {
        }
        bindPinyinDecoder(appContext);
        try {
            // Defaults to false when the preference is missing or cannot be loaded.
            disableVoiceInput = new SharedPrefsCtl("com.sellator.quavador.setting").load(appContext, "disableVoiceInput", false);
        }catch (Exception e){
            MyLog.d(logTag, "load sharedPrefs failed!");
        }
        ConfigManager.getInstance(appContext).updateConfiguration(getResources().getConfiguration(), appContext);
        // Every state handler checks isChineseMode on this switcher, so it must exist before key
        // events arrive; it is set to null again in onDestroy.
        inputModeSwitcher = new InputModeSwitcher(appContext);
        VoiceBroadcaster.sendStartCommand(appContext, VoiceBroadcaster.inputMethodKey);
        inputModeSwitcher.setSession(mSession);
        VoiceBroadcaster.sendStatusBroadcast(appContext, "ims.ready");
        MyLog.d(logTag, "ims ready");
    }
    @Override
    public View onCreateCandidatesView() {
        Logger.logInfo(logTag, "onCreateCandidatesView.");
        ScreenUtils.setCustomDensity(appContext);
        if(keyboardContainer != null) {
            mCandidatesContainer = this.keyboardContainer.getCandidatesContainer();
        }

        // This is the class's own helper, not the framework's setCandidatesViewShown; it does
        // nothing while mCandidatesContainer is null.
        setCandidatesVisible(true);
        return null;
    }
    InputModeSwitcher inputModeSwitcher = null;
    @Override
    public View onCreateInputView() {
        MyLog.d(logTag, "onCreateInputView");
        LayoutInflater inflater = getLayoutInflater();
        ScreenUtils.setCustomDensity(this);
        keyboardContainer = (SkbContainer) inflater.inflate(R.layout.skb_container, null);
        // 必须先设置Service，然后在设置inputModeSwitcher
        keyboardContainer.setService(this);
        keyboardContainer.setInputModeSwitcher(inputModeSwitcher);
        return keyboardContainer;
    }

    /**
     * 拼音解码状态：输入缓冲、组合文本与候选词分页
     */
    public class ImeSession {

        /**
         * Always true, so the !assertionsOff checks in refreshFromDecoder and getCommitText
         * short-circuit and never throw.
         */
        private static final boolean assertionsOff = true;
        /**
         * Decoder proxy, set asynchronously by PinyinServiceConnection and null until then.
         */
        private PinyinDecoder decoder;
        /**
         * Segment boundaries in inputBuffer from getSplitStarts. Indexes are shifted by one:
         * segment i spans segmentOffsets[i+1] up to segmentOffsets[i+2], and the first unfixed
         * segment starts at segmentOffsets[prefixIndex+1].
         */
        private int[] segmentOffsets;
        /**
         * Candidate strings loaded so far. fetchMoreChoices fills it in batches and
         * choosePrediction replaces it; entries are cast to String on read.
         */
        public List candidates = new Vector();
        /**
         * Zero-terminated byte copy of inputBuffer passed to decoder.search. It is allocated once
         * with 28 bytes: 27 characters, the isBufferFull limit, plus the terminator.
         */
        private byte[] pinyinBuffer;
        /**
         * Fixed Chinese prefix followed by the still-unconverted spelling; for example "你hao"
         * after the first syllable of "nihao" is fixed.
         */
        private String decodedText;
        /**
         * Total candidates reported by the decoder or by the completions. It can be larger than
         * candidates.size(), because candidates are loaded lazily up to this count.
         */
        public int candidateCount;
        /**
         * Number of leading decodedText characters that getCommitText returns.
         */
        private int decodedEnd;
        /**
         * Composing text shown in the editor by updateComposingText; remainingLength holds its
         * length before the spelling after composingCursor is appended.
         */
        private String remainingText;
        private int remainingLength;
        /**
         * Candidate index where each page starts. clearCandidates resets it to [0]; hasNextPage,
         * getPageSize and getPageStart read the boundaries stored here.
         */
        public Vector pageStarts = new Vector();
        public Vector pageOffsets = new Vector();
        /**
         * prefixText is the decoder's first choice; prefixIndex is its fixed length, and the first
         * prefixIndex characters of prefixText are the part already converted.
         */
        private String prefixText;
        private int prefixIndex;
        /**
         * Spelling length reported by getPinyinStringLength(true). refreshFromDecoder uses zero to
         * mean the whole decodedText is shown as composing text.
         */
        private int composingCursor = 0;
        /**
         * True when no unfixed segment is left, that is when segmentOffsets.length equals
         * prefixIndex + 2.
         */
        private boolean sentenceComplete;
        /**
         * autoSelect and pendingChoice are set by prepareDeleteBeforeCursor and consumed by the
         * next fetchCandidates, which then calls deleteSearch instead of search and resets
         * pendingChoice to -1.
         */
        public boolean autoSelect;
        public int pendingChoice = -1;
        /**
         * Insertion point inside inputBuffer; refreshFromDecoder clamps it to the buffer length
         * after replacing the buffer.
         */
        private int cursorPos;
        /**
         * Raw spelling typed so far. refreshFromDecoder overwrites it with the decoder's own
         * spelling string after each query.
         */
        private StringBuffer inputBuffer = new StringBuffer();

        /**
         * Replaces candidates with the editor's completions. imeState must already be
         * APP_COMPLETION, as onDisplayCompletions sets it, so that the ensurePageLoaded call loads
         * them through fetchMoreChoices' completion branch.
         */
        private void setCompletions(CompletionInfo[] completions){
            clearCandidates();
            mCompletions = completions;
            candidateCount = completions.length;
            ensurePageLoaded(0);
            sentenceComplete = false;
        }
        private CompletionInfo[] mCompletions;

        /**
         * Queries the decoder and refreshes all derived fields. Nothing happens in PREDICT. A
         * negative index runs search on the buffer, or deleteSearch when a delete is pending; a
         * non-negative index fixes that candidate with choose. A RemoteException counts as zero
         * candidates. Example: buffer "ni" is sent as bytes 'n','i',0 with length 2.
         */
        private void fetchCandidates(int pendingIndex) {
            if(ImeState.STATE_PREDICT == imeState){
                return;
            }
            clearCandidates();
            // This local shadows the field of the same name; the field is updated only through
            // refreshFromDecoder.
            int candidateCount;
            try {
                if(pendingIndex < 0) {
                    if (getBufferLength() == 0) {
                        candidateCount = 0;
                    } else {
                        if (pinyinBuffer == null) {
                            pinyinBuffer = new byte[28];
                        }
                        for (int i = 0; i < getBufferLength(); i++) {
                            // The byte cast keeps the characters as they are, because the insert
                            // paths only add ASCII letters, digits, apostrophes and spaces.
                            pinyinBuffer[i] = (byte) charAt(i);
                        }
                        pinyinBuffer[getBufferLength()] = 0;
                        if (pendingChoice < 0) {
                            candidateCount = decoder.search(pinyinBuffer, getBufferLength());
                        } else {
                            // The third deleteSearch argument is false only when the state is
                            // COMPOSING.
                            boolean last = imeState != ImeState.STATE_COMPOSING;
                            candidateCount = decoder.deleteSearch(pendingChoice, autoSelect, last);
                            pendingChoice = -1;
                        }
                    }
                }else{ // candidates picking
                    candidateCount = decoder.choose(pendingIndex);
                }
            } catch (RemoteException ex) {
                candidateCount = 0;
            }
            refreshFromDecoder(candidateCount);
        }

        /**
         * A negative count becomes 0 and returns early, keeping the previous spelling fields.
         * Otherwise it replaces inputBuffer with the decoder's spelling and builds decodedText
         * from the fixed prefix plus the spelling from the first unfixed segment onward. Example:
         * prefixText "你好", prefixIndex 1, inputBuffer "nihao", segmentOffsets [x, 0, 2, 5] gives
         * "你"+"hao" = "你hao".
         */
        private void refreshFromDecoder(int numberOfCandidates) {

            candidateCount = numberOfCandidates;
            if(candidateCount < 0){
                candidateCount = 0;
                return;
            }
            try {
                segmentOffsets = decoder.getSplitStarts();
                String composingBuffer = decoder.getPinyinString(true);
                composingCursor = decoder.getPinyinStringLength(true);
                if (!assertionsOff && composingCursor > composingBuffer.length()) {
                    throw new AssertionError();
                }
                prefixText = decoder.getChoice(0);
                prefixIndex = decoder.getFixedLength();
                inputBuffer.replace(0, inputBuffer.length(), composingBuffer);
                if (cursorPos > inputBuffer.length()) {
                    cursorPos = inputBuffer.length();
                }
                decodedText = prefixText.substring(0, prefixIndex) + inputBuffer.substring(segmentOffsets[prefixIndex + 1]);
                decodedEnd = decodedText.length();
                // When the decoder reports a cursor, the spelling after it is left out of the
                // commit length. Example: "你hao" (4) with a buffer of 5 and cursor 3 gives 4 - (5
                // - 3) = 2.
                if (composingCursor > 0)
                    decodedEnd = decodedEnd - (this.inputBuffer.length() - composingCursor);

                if (composingCursor == 0) {
                    this.remainingText = this.decodedText;
                    this.remainingLength = this.remainingText.length();
                } else {
                    this.remainingText = this.prefixText.substring(0, this.prefixIndex);
                    for(int i = this.prefixIndex + 1; i < this.segmentOffsets.length - 1; ) {
                        this.remainingText = this.remainingText + this.inputBuffer.substring(this.segmentOffsets[i], this.segmentOffsets[i + 1]);
                        if(this.segmentOffsets[i + 1] < this.composingCursor) {
                            this.remainingText = this.remainingText + " ";
                        }
                        ++i;
                    }
                    this.remainingLength = this.remainingText.length();
                    if (this.composingCursor < this.inputBuffer.length()) {
                        this.remainingText = this.remainingText + this.inputBuffer.substring(this.composingCursor);
                    }
                }
                if (this.segmentOffsets.length == this.prefixIndex + 2) {
                    this.sentenceComplete = true;
                } else {
                    this.sentenceComplete = false;
                }
            } catch (RemoteException e) {
                Log.w(AirInputMethod.this.logTag, "PinyinDecoderService died", e);
            } catch (Exception e) {
                candidateCount = 0;
                decodedText = "";
            }

            // A complete sentence skips loading the first page, so candidates stays empty after
            // clearCandidates.
            if (!sentenceComplete) {
                ensurePageLoaded(0);
            }
        }

        /**
         * Appends up to 10 more candidates, starting at the number already loaded, from the source
         * that matches the state: choice list, prediction list, or the editor completions with
         * null entries skipped. Example: 25 reported and 20 loaded gives offset 20 and limit 5. A
         * RemoteException is logged and leaves the list unchanged.
         */
        private void fetchMoreChoices() {
            int offset = candidates.size();
            int limit = candidateCount - offset;
            if (limit > 10) {
                limit = 10;
            }
            List choices = null;
            try {
                if(ImeState.STATE_INPUT == imeState
                        || ImeState.STATE_IDLE == imeState
                        || ImeState.STATE_COMPOSING == imeState){
                    choices = decoder.getChoiceList(offset, limit, prefixIndex);
                }else if(ImeState.STATE_PREDICT == imeState){

                    choices = decoder.getPredictList(offset, limit);
                }else if(ImeState.STATE_APP_COMPLETION == imeState){
                    choices = new ArrayList<String>();
                    if(mCompletions != null) {
                        for (int i = offset; i < limit; i++) {
                            CompletionInfo ci = mCompletions[i];
                            if (ci != null) {
                                CharSequence sc = ci.getText();
                                if(sc != null) {
                                    choices.add(sc.toString());
                                }
                            }
                        }
                    }
                }
                candidates.addAll(choices);
                return;
            } catch (RemoteException ex) {
                Log.w(logTag, "PinyinDecoderService died", ex);
            }
            return;
        }

        /**
         * True only when a start for the next page is recorded and lies below the total. Example:
         * pageStarts [0, 10] with 25 candidates gives true for page 0.
         */
        public boolean hasNextPage(int pageNo){
            if(pageStarts.size() <= pageNo + 1){
                return false;
            }
            if(((Integer)pageStarts.elementAt(pageNo+1)).intValue() < candidateCount){
                return true;
            }
            return false;
        }
        /**
         * Only in PREDICT and for an index within candidateCount. The chosen phrase becomes the
         * whole fixed prefix with an empty spelling, so isFullyDecoded is true and getCommitText
         * returns the whole phrase for updateAfterChoice to commit.
         */
        public void choosePrediction(int choiceIndex){
            if(ImeState.STATE_PREDICT == imeState && choiceIndex >= 0 && choiceIndex < candidateCount){
                String chosenCandidate = (String) candidates.get(choiceIndex);
                clearCandidates();
                candidates.add(chosenCandidate);
                candidateCount = 1;
                inputBuffer.replace(0, inputBuffer.length(), "");
                cursorPos = 0;
                prefixText = chosenCandidate;
                prefixIndex = prefixText.length();

                decodedText = prefixText;
                decodedEnd = prefixIndex;
                sentenceComplete = true;
            }
        }

        /**
         * Maps cursorPos to a position in the spaced display text: countFixedPrefix, plus one for
         * each unfixed boundary the cursor has passed. Example: prefixIndex 0, offsets [x, 0, 2,
         * 5], cursor 5 gives 5 + 1 = 6, the end of "ni hao".
         */
        public int getVisibleCount(){
            int decodedLen = this.countFixedPrefix();
            for(int i = this.prefixIndex + 2; i < this.segmentOffsets.length - 1 && this.cursorPos > this.segmentOffsets[i]; i++){
                decodedLen++;
            }
            return decodedLen;
        }

        /**
         * Checks only whether the next page's start is recorded, not whether it lies below
         * candidateCount as hasNextPage does.
         */
        public boolean hasPageAfter(int pageNo){
            if(pageNo < 0)
                return false;
            return pageStarts.size() > pageNo + 1;
        }

        /**
         * Returns the live buffer, so later edits show through to the caller.
         */
        public StringBuffer getComposingBuffer(){
            return inputBuffer;
        }
        /**
         * Returns false for a negative or unrecorded page. It returns true at once when the next
         * page's start is known or at least 10 candidates are loaded past this page's start.
         * Otherwise it fetches up to 10 more and reports whether any candidate now sits at the
         * page start. Example: [0], nothing loaded, 25 total: fetch 10, and 0 < 10 gives true.
         */
        public boolean ensurePageLoaded(int pageNo){
            if(pageNo < 0)
                return false;
            if(pageStarts.size() <= pageNo){
                return false;
            }
            if(pageStarts.size() > pageNo+1){
                return true;
            }
            if(candidates.size() - (((Integer)pageStarts.elementAt(pageNo)).intValue()) >= 10){
                return true;
            }else{
                fetchMoreChoices();
                return ((Integer) pageStarts.elementAt(pageNo)).intValue() < candidates.size() ? true : false;
            }
        }

        public int getComposingCursor() {
            return composingCursor;
        }

        public boolean isCandidateEmpty() {
            return candidates.size() == 0;
        }

        /**
         * Records what the next fetchCandidates should undo; the buffer itself is not edited here.
         * If the cursor ends a fixed segment, that segment index is pending, the cursor moves to
         * the segment start and autoSelect is true. Otherwise the character before the cursor is
         * pending. Example: prefixIndex 1, offsets [x, 0, 2, 5]: cursor 2 gives choice 0 and
         * cursor 0, while cursor 5 gives choice 4 and cursor 4.
         */
        public void prepareDeleteBeforeCursor() {
            Logger.logInfo(logTag, "prepareDeleteBeforeCursor()");
            if (this.cursorPos > 0){
                int pos = 0;
                while(pos < this.prefixIndex){
                    if (((this.segmentOffsets[pos + 2] >= this.cursorPos) && (this.segmentOffsets[pos + 1] < this.cursorPos))) {
                        this.pendingChoice = pos;
                        this.cursorPos = this.segmentOffsets[pos + 1];
                        this.autoSelect = true;
                        break;
                    }
                    ++pos;
                }
                // pendingChoice is -1 on entry because fetchCandidates resets it, so this only
                // triggers when no fixed segment matched.
                if (this.pendingChoice < 0) {
                    this.pendingChoice = --this.cursorPos;
                    this.autoSelect = false;
                }
                return;
            }
            return;
        }

        /**
         * 27 characters keeps one byte free in the 28-byte pinyinBuffer for the terminating zero.
         */
        public boolean isBufferFull(){
            return this.inputBuffer.length() >= 27;
        }

        /**
         * Clears every spelling-derived field and the candidates. The decoder's own search state
         * is reset only when insertChar is called with reset set.
         */
        public void resetBuffer(){
            this.inputBuffer.delete(0, this.inputBuffer.length());
            this.composingCursor = 0;
            this.cursorPos = 0;
            this.prefixText = "";
            this.prefixIndex = 0;
            this.sentenceComplete = false;
            this.decodedText = "";
            this.remainingText = "";

            this.decodedEnd = 0;
            this.remainingLength = 0;
            this.clearCandidates();
        }

        /**
         * Besides emptying the list, it drops candidate focus, tells the keyboard, and resets both
         * page tables to a single start of 0, so page 0 always has a start.
         */
        public void clearCandidates(){
            candidates.clear();
            if (AirInputMethod.this.mCandidatesContainer != null) {
                AirInputMethod.this.mCandidatesContainer.setFocus(false);
            }
            if (AirInputMethod.this.keyboardContainer != null) {
                AirInputMethod.this.keyboardContainer.onCandidatesCleared();
            }
            candidateCount = 0;
            pageStarts.clear();
            pageStarts.add(0);
            pageOffsets.clear();
            pageOffsets.add(0);
        }

        public boolean isSentenceComplete(){
            return sentenceComplete;
        }

        public char charAt(int index) {
            return inputBuffer.charAt(index);
        }

        public int getBufferLength() {
            return inputBuffer.length();
        }

        /**
         * With reset set, it empties the buffer and resets the decoder search, ignoring remote
         * failure, which is how IDLE and PREDICT begin a new spelling. The character goes in at
         * cursorPos, not at the end.
         */
        public void insertChar(char c, boolean reset){
            if(reset){
                inputBuffer.delete(0, inputBuffer.length());
                composingCursor = 0;
                cursorPos = 0;
                try {
                    decoder.resetSearch();
                } catch (RemoteException e) {}
            }
            inputBuffer.insert(cursorPos, c);
            cursorPos++;
        }

        /**
         * Loads predictions for the text before the cursor: candidateCount comes from
         * getPredictCount and the first page through ensurePageLoaded, which uses getPredictList
         * because the caller has already set PREDICT. With prediction disabled the count stays 0;
         * a RemoteException returns before any page is loaded.
         */
        public void setSurroundingText(CharSequence leftWords){
            if(leftWords != null) {
                clearCandidates();
                if(SettingsManager.isPredictionEnabled()) {
                    String lastWord = leftWords.toString();
                    if(lastWord != null){
                        try {
                            candidateCount = decoder.getPredictCount(lastWord);
                        }catch (RemoteException ex){
                            return;
                        }
                    }
                }
                ensurePageLoaded(0);
                sentenceComplete = false;
            }
        }
        /**
         * True when decodedText holds only fixed characters. Example: "你好" with prefixIndex 2 is
         * true, and "你hao" with prefixIndex 1 is false.
         */
        public boolean isFullyDecoded(){
            return decodedText.length() == prefixIndex;
        }
        public boolean isCompletionState(){
            return ImeState.STATE_APP_COMPLETION == imeState;
        }

        /**
         * Used to refuse a second apostrophe right after one; a cursor beyond the buffer counts as
         * false.
         */
        public boolean isAfterApostrophe(){
            int len = inputBuffer.length();
            if(cursorPos > len){
                return false;
            }
            if(cursorPos > 0 && inputBuffer.charAt(cursorPos -1) == '\''){
                return true;
            }
            return false;
        }
        public int getComposingLength() {
            return remainingLength;
        }

        /**
         * Returns null for an index outside the loaded candidates, including -1.
         */
        public String getChoiceAt(int no){
            if(no < 0 || no >= candidates.size()){
                return null;
            }
            return (String) candidates.get(no);
        }

        /**
         * Prefixes the fixed part to the chosen candidate. Example: prefixText "你好", prefixIndex 1
         * and candidate "号" give "你号". Any exception, such as a -1 focus index, yields an empty
         * string.
         */
        public String getFullCandidate(int no){
            String candidate = "";
            try {
                candidate = prefixText.substring(0, prefixIndex) + ((String) candidates.get(no));
            } catch (Exception e) {
            }
            return candidate;
        }

        /**
         * Returns 0 when the next page's start is not recorded, so digit keys select nothing on
         * that page.
         */
        public int getPageSize(int pageNo){
            if(pageStarts.size() <= pageNo+1){
                return 0;
            }
            return ((Integer)pageStarts.elementAt(pageNo+1)).intValue() - ((Integer)pageStarts.elementAt(pageNo)).intValue();
        }

        public String getDecodedText() {
            return decodedText;
        }

        /**
         * A page beyond the recorded starts maps to candidateCount, the end of the list.
         */
        public int getPageStart(int pageNo) {
            if(pageStarts.size() < pageNo + 1){
                return candidateCount;
            }

            return ((Integer)pageStarts.elementAt(pageNo)).intValue();
        }

        public String getCommitText() {
            if (!assertionsOff && decodedEnd > decodedText.length()) {
                throw new AssertionError();
            }
            return decodedText.substring(0, decodedEnd);
        }


        public String getRemainingText() {
            return remainingText;
        }

        public boolean hasPrevPage(int pageNo){
            return pageNo > 0 ? true : false;
        }

        /**
         * Converts cursorPos from spelling characters to display characters by counting each fixed
         * segment that ends at or before the cursor as one character. Example: prefixIndex 1,
         * offsets [x, 0, 2, 5], cursor 5 gives 5 - 2 + 1 = 4, the end of "你hao".
         */
        public int countFixedPrefix() {
            int decodedLen = this.cursorPos;

            for(int i = 0; i < this.prefixIndex; ++i) {
                if(this.cursorPos >= this.segmentOffsets[i + 2]) {
                    decodedLen -= this.segmentOffsets[i + 2] - this.segmentOffsets[i + 1];
                    ++decodedLen;
                }
            }

            return decodedLen;
        }


    };

    /**
     * Switches to candidate selection. With refresh set it also activates the keyboard's candidate
     * row and redraws the candidates with the composing text shown.
     */
    public void setStateInput(boolean refresh) {
        imeState = ImeState.STATE_INPUT;
        if(!refresh){
            return;
        }
        if(keyboardContainer != null){
            if(keyboardContainer.isShown()){
                keyboardContainer.setCandidatesActive(true);
            }
        }
        showCandidates(true);
    }
    /**
     * Without a candidates container the state is reset instead, so nothing stays composed with no
     * candidate view. This cannot loop, because resetCandidates calls back here only when the
     * container exists. The last argument to updateCandidates is false only in COMPOSING.
     */
    private void showCandidates(boolean fetchNeeded){
        Logger.logInfo(logTag, "Candidates window is shown. Parent = " + mCandidatesContainer);
        setCandidatesVisible(true);
        if(keyboardContainer != null){
            keyboardContainer.requestLayout();
        }
        if(mCandidatesContainer == null){
            resetState(false);
            return;
        }
        updateComposingText(fetchNeeded);
        mCandidatesContainer.updateCandidates(mSession, ImeState.STATE_COMPOSING == imeState ? false : true);
    }



    /**
     * Moves the caret one character left of the current cursor and collapses any selection.
     * Example: 5 characters before the cursor sets the selection to (4,4); 0 stays at 0.
     */
    public void moveCursorLeft() {
        int size = getTextBeforeCursorLength();
        int pos = size - 1;
        if(pos <0){
            pos = 0;
        }
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setSelection(pos, pos);
        }
        return ;
    }


    /**
     * Cursor offset measured as the length of all text before it. No connection, a failure or a
     * null result (which throws inside the try) all give 0.
     */
    private int getTextBeforeCursorLength(){
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            try{
                CharSequence textBefore = ic.getTextBeforeCursor(1073741822, 0);
                return textBefore.length();
            }catch(Exception e){
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Example: 5 characters before the cursor sets the selection to (6,6).
     */
    public void moveCursorRight() {
        int size = getTextBeforeCursorLength();
        int pos = size + 1;

        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setSelection(pos, pos);
        }
    }


    /**
     * 是否在候选词显示时按键盘事件
     * @param keyCode
     * @param isDownKey
     * @return
     */
    private boolean handleCandidateKey(int keyCode, boolean isDownKey) {
        // The back key first goes to the keyboard container, which can consume it, for example to
        // close a panel.
        if (KeyEvent.KEYCODE_BACK == keyCode && isInputViewShown()) {
            boolean ret = keyboardContainer.handleBackKey(isDownKey);
            if(ret){
                return true;
            }
        }
        // In Chinese mode the state handlers in processKey deal with every key, so nothing is
        // handled here.
        if(inputModeSwitcher != null && inputModeSwitcher.isChineseMode()){
            return false;
        }
        // With visible, non-empty candidates, navigation and paging keys act on key-down and their
        // key-up is consumed; DEL acts only in PREDICT, where it discards the predictions.
        if((mCandidatesContainer !=null && mCandidatesContainer.isShown())
                && !mSession.isCandidateEmpty()) {
            if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                commitCandidateAt(-1);
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                mCandidatesContainer.moveFocusLeft();
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                mCandidatesContainer.moveFocusRight();
                return true;
            } else if (KeyEvent.KEYCODE_MINUS == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                mCandidatesContainer.pageBackward(false, true);
                return true;
            } else if (KeyEvent.KEYCODE_EQUALS == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                mCandidatesContainer.pageForward( false, true);
                return true;
            } else if (KeyEvent.KEYCODE_DEL == keyCode) {
                if(ImeState.STATE_PREDICT == imeState){
                    if (!isDownKey) {
                        return true;
                    }
                    resetState(false);
                    return true;
                }
            }
        } else {
            // With no candidates shown, DEL is forwarded to the editor as a raw key pair and Enter
            // and space are typed as characters.
            if (KeyEvent.KEYCODE_DEL == keyCode) {
                if (!isDownKey) {
                    return true;
                }
                simulateKeyEventDownUp(keyCode);
                return true;
            } else if (KeyEvent.KEYCODE_ENTER == keyCode) {
                if (!isDownKey)
                    return true;
                sendKeyChar('\n');
                return true;
            } else if (KeyEvent.KEYCODE_SPACE == keyCode) {
                if (!isDownKey)
                    return true;
                sendKeyChar(' ');
                return true;
            }
        }
        return false;
    }

    /**
     * 提交候选词，no小于0时取当前焦点候选词
     */
    private void commitCandidateAt(int no) {
        // -1 stands for the focused candidate; a negative focus position means nothing is
        // committed.
        if(no < 0){
            no = mCandidatesContainer.getActiveCandidatePos();
        }
        if(no >= 0){
            updateAfterChoice(no);
        }
    }

    /**
     * Rejects key code 0 and handles keys only in Chinese mode. processKey is always run for real
     * here, whatever realAction is passed.
     */
    public boolean processKeyEvent(KeyEvent event, boolean realAction) {
        if(event.getKeyCode() == 0){
            return false;
        }
        if(inputModeSwitcher != null && inputModeSwitcher.isChineseMode()){
            MyLog.d(logTag, "ime state:" + imeState);
            return processKey(event, true);
        }
        return false;
    }

    /**
     * 对按键事件进行转换，利用按下事件，获取按下按键的值
     * @param event
     * @param realAction processKey实际执行处理
     * @return
     */

    private boolean processKey(KeyEvent event, boolean realAction) {
        Logger.logInfo(logTag, "processKey " + event.toString() + ", realAction " + realAction);
        // BYPASS passes every key on without touching the session.
        if(ImeState.STATE_BYPASS == imeState){
            return false;
        }

        int keyCode = event.getKeyCode();
        // Shift+space discards the current spelling and clears shift, alt and sym meta state in
        // the editor.
        if(KeyEvent.KEYCODE_SPACE == keyCode && event.isShiftPressed()){
            if(!realAction){
                return true;
            }
            resetState(false);
            final InputConnection ic = getCurrentInputConnection();
            ic.clearMetaKeyStates(KeyEvent.META_SHIFT_ON | KeyEvent.META_ALT_ON
                    | KeyEvent.META_SYM_ON | KeyEvent.META_ALT_LEFT_ON
                    | KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_SHIFT_LEFT_ON
                    | KeyEvent.META_SHIFT_RIGHT_ON);
            return true;
        }
        if(handleCandidateKey(keyCode, realAction)){
            return true;
        }
        int keyChar = 0;
        // Example: KEYCODE_A is 29, and 29 + 68 = 97 = 'a'; KEYCODE_0 is 7, and 7 + 41 = 48 = '0'.
        // Keys without a mapping leave keyChar 0.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            keyChar = keyCode + 68; //将该keyCode转换为对应的小写字母。
        } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            keyChar = keyCode + 41; //将该keyCode转换为对应的数字字符。
        } else if (keyCode == KeyEvent.KEYCODE_COMMA) {
            keyChar = ',';
        } else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
            keyChar = '.';
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            keyChar = ' ';
        } else if(keyCode == KeyEvent.KEYCODE_APOSTROPHE){
            keyChar = '\'';
        }

        if(inputModeSwitcher != null && inputModeSwitcher.isChineseMode()){
            Log.e(logTag, "ime state:" + imeState);
            // Folding APP_COMPLETION into IDLE makes a typed letter start a new spelling rather
            // than act on the editor's completions.
            if(imeState == ImeState.STATE_IDLE || imeState == ImeState.STATE_APP_COMPLETION){
                imeState = ImeState.STATE_IDLE; //防止由候选词界面进入，导致出错
                return processStateIdle(keyChar, keyCode, realAction);
            }else if(imeState == ImeState.STATE_INPUT){ // choice composing
                return processStateInput(keyChar, keyCode, realAction);
            }else if(imeState == ImeState.STATE_PREDICT){
                return processStatePredict(keyChar, keyCode, realAction);
            }else if(imeState == ImeState.STATE_COMPOSING){
                return processStateEditComposing(keyChar, keyCode, realAction);
            }
        }else{
            return false;
        }

        return false;
    }

    /**
     * 做状态转换处理
     * @param keyChar
     * @param keyCode
     * @param realAction
     * @return 是否处理该键盘事件
     */
    private boolean processStateEditComposing(int keyChar, int keyCode, boolean realAction) {
        // Editing the spelling itself. DOWN moves to candidate selection unless the sentence is
        // complete. Confirm keys commit decodedText, which can still hold spelling letters. A
        // plain Enter commits the text or the focused full candidate and then a newline. Back
        // resets and hides. Anything else goes to processComposingChar.
        Logger.logInfo(logTag, "processStateEditComposing," + keyChar + ", realAction" + realAction);
        if(!realAction){
            return true;
        }
        if(KeyEvent.KEYCODE_DPAD_DOWN == keyCode){
            if(!mSession.isSentenceComplete()){
                setStateInput(true);
            }
            return true;
        }else if(KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode){
            return true;
        }else if((KeyEvent.KEYCODE_ENTER == keyCode && inputModeSwitcher.isEnterCommitMode())
                || KeyEvent.KEYCODE_DPAD_CENTER == keyCode
                || KeyEvent.KEYCODE_SPACE == keyCode){

            commitResultText(mSession.getDecodedText());
            resetState(false);
            return true;
        }else if(KeyEvent.KEYCODE_ENTER == keyCode && !inputModeSwitcher.isEnterCommitMode()){
            String text = mSession.isCandidateEmpty() ? mSession.getDecodedText() : mSession.getFullCandidate(
                    mCandidatesContainer.getActiveCandidatePos());
            commitResultText(text);
            sendKeyChar('\n');
            resetState(false);
            return true;
        }else if(KeyEvent.KEYCODE_BACK == keyCode){
            resetState(false);
            requestHideSelf(0);
            return true;
        }else{
            return processComposingChar(keyChar, keyCode);
        }
    }

    /**
     * When the buffer is full only DEL is acted on, but every key is still reported as handled.
     * Since && binds tighter than ||, letters and a non-repeated apostrophe are always inserted,
     * while digits and spaces only in COMPOSING. After either edit, updateAfterChoice(-1) queries
     * the decoder again.
     */
    private boolean processComposingChar(int keyChar, int keyCode) {
        if(!mSession.isBufferFull() || KeyEvent.KEYCODE_DEL == keyCode) {
            // For the key with the key character, it means it is associated
            // with a letter or digit,
            // if its associated letter or digit is one of the current page, we
            // will choose the candidate directly.
            if (keyChar >= 'a' && keyChar <= 'z' || (keyChar == '\'' && !mSession.isAfterApostrophe())
                    || (keyChar >= '0' && keyChar <= '9' || keyChar == ' ') // only composing allow digit
                    && ImeState.STATE_COMPOSING == imeState) {
                mSession.insertChar((char) keyChar, false);
                updateAfterChoice(-1);
            } else if (KeyEvent.KEYCODE_DEL == keyCode) {
                mSession.prepareDeleteBeforeCursor();
                updateAfterChoice(-1);
            }
            return true;
        }

        return true;
    }

    /**
     * Shows predictions after a commit. A letter first switches to INPUT, because fetchCandidates
     * does nothing in PREDICT, and then starts a new spelling. Comma and period commit full-width
     * punctuation; DEL resets; Enter types a newline; space or center commits the focused
     * prediction.
     */
    private boolean processStatePredict(int keyChar, int keyCode, boolean realAction) {
        Logger.logInfo(logTag, "processStatePredict," + keyChar + ", realAction" + realAction);
        if(!realAction){
            return true;
        }
        if(keyChar >= 'a' && keyChar <= 'z'){
            setStateInput(true);
            mSession.insertChar((char)keyChar, true);
            updateAfterChoice(-1);
        }else if(',' == keyChar ||
                '.' == keyChar){

            commitPunctuation("", keyChar, true, ImeState.STATE_IDLE);
        }else if(KeyEvent.KEYCODE_MINUS == keyCode ||
                KeyEvent.KEYCODE_EQUALS == keyCode ||
                KeyEvent.KEYCODE_DPAD_LEFT == keyCode ||
                KeyEvent.KEYCODE_DPAD_RIGHT == keyCode ){
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left and right return false when the candidate row has no focus, so the key can
                // go on to later handlers.
                if (!mCandidatesContainer.getIsFocus()) {
                    return false;
                }
                mCandidatesContainer.moveFocusLeft();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!mCandidatesContainer.getIsFocus()) {
                    return false;
                }
                mCandidatesContainer.moveFocusRight();
            } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                mCandidatesContainer.pageBackward(false, true);
            } else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                mCandidatesContainer.pageForward(false, true);
            }
        }else if(KeyEvent.KEYCODE_DEL == keyCode){
            resetState(false);
        }else if(KeyEvent.KEYCODE_BACK == keyCode){
            resetState(false);
            requestHideSelf(0);
        }else if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9){
            // Example: KEYCODE_1 gives index 0 and KEYCODE_9 gives 8, while KEYCODE_0 gives -1,
            // which becomes 9, the tenth slot. On a page starting at 10, pressing 3 selects
            // candidate 12 if the page holds more than 2.
            int no = keyCode - KeyEvent.KEYCODE_0 - 1; if(no < 0) no = 9;
            int currentPageNo = mCandidatesContainer.getCurrentPage();
            int pageSize = mSession.getPageSize(currentPageNo);
            if(no < pageSize){
                final int pageStart = mSession.getPageStart(currentPageNo);
                final int candListPos = pageStart + no;
                if(candListPos >= 0){
                    updateAfterChoice(candListPos);
                }
            }
        }else if(KeyEvent.KEYCODE_ENTER == keyCode){
            sendKeyChar('\n');
            resetState(false);
        }else if(KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_SPACE == keyCode){
            commitCandidateAt(-1);
        }
        return true;
    }

    /**
     * Candidate selection. Every key it recognizes returns true even when realAction is false;
     * only key-down events act. Letters, apostrophes and DEL keep editing the spelling, while
     * comma and period commit the focused full candidate plus full-width punctuation.
     */
    private boolean processStateInput(int keyChar, int keyCode, boolean realAction) {
        Logger.logInfo(logTag, "processStateInput, " + keyChar + ", realAction" + realAction);
        if((keyChar >= 'a' && keyChar <= 'z') ||
                (keyChar == '\'' && !mSession.isAfterApostrophe()) ||
                KeyEvent.KEYCODE_DEL == keyCode){
            if(!realAction){
                return true;
            }
            return processComposingChar(keyChar, keyCode);
        }else if(',' == keyChar ||
                '.' == keyChar){
            if(!realAction){
                return true;
            }
            commitPunctuation(
                    mSession.getFullCandidate(mCandidatesContainer.getActiveCandidatePos()),
                    keyChar,
                    true,
                    ImeState.STATE_IDLE);
            return true;
        }else if(KeyEvent.KEYCODE_MINUS == keyCode ||
                KeyEvent.KEYCODE_EQUALS == keyCode ||
                KeyEvent.KEYCODE_DPAD_UP == keyCode ||
                KeyEvent.KEYCODE_DPAD_DOWN == keyCode ||
                KeyEvent.KEYCODE_DPAD_LEFT == keyCode ||
                KeyEvent.KEYCODE_DPAD_RIGHT == keyCode){
            if(!realAction){
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!mCandidatesContainer.getIsFocus()) {
                    return false;
                }
                mCandidatesContainer.moveFocusLeft();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!mCandidatesContainer.getIsFocus()) {
                    return false;
                }
                mCandidatesContainer.moveFocusRight();
            } else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
                // UP returns focus from the candidates to the spelling by entering COMPOSING and
                // showing the composing text. DOWN is accepted but does nothing.
                if (!mCandidatesContainer.getIsFocus()) {
                    return false;
                }
                mCandidatesContainer.setActiveHighlight(false);
                setComposingState(true);
                updateComposingText(true);
            }else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                mCandidatesContainer.pageBackward(false, true);
            } else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                mCandidatesContainer.pageForward( false, true);
            }
            return true;
        }else if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9){
            if(!realAction){
                return true;
            }
            // 得到在当前页中的序号
            int no = keyCode - KeyEvent.KEYCODE_0 - 1; if(no < 0) no = 9;
            int currentPageNo = mCandidatesContainer.getCurrentPage();
            int pageSize = mSession.getPageSize(currentPageNo);
            if(no < pageSize){
                final int pageStart = mSession.getPageStart(currentPageNo);
                final int candListPos = pageStart + no; // 得到在候选词列表中的索引序号
                if(candListPos >= 0){
                    updateAfterChoice(candListPos);
                }
            }
            return true;
        }else if(KeyEvent.KEYCODE_ENTER == keyCode){
            if(!realAction){
                return true;
            }
            // In Enter-commit mode the raw spelling buffer is committed as typed; otherwise the
            // focused full candidate is committed and followed by a newline.
            if (this.inputModeSwitcher != null && this.inputModeSwitcher.isEnterCommitMode()) {
                commitResultText(mSession.getComposingBuffer().toString());
                resetState(false);
            } else {
                commitResultText(mSession.getFullCandidate(mCandidatesContainer.getActiveCandidatePos()));
                sendKeyChar('\n');
                resetState(false);
            }
            return true;
        }else if((KeyEvent.KEYCODE_DPAD_CENTER == keyCode ||
                KeyEvent.KEYCODE_SPACE == keyCode)){
            if(!realAction){
                return true;
            }
            commitCandidateAt(-1);
            return true;
        }else if(KeyEvent.KEYCODE_BACK == keyCode){
            if(!realAction){
                return true;
            }
            resetState(false);
            requestHideSelf(0);
            return true;
        }else {
            return false;
        }
    }

    /**
     *
     * @param keyChar
     * @param keyCode
     * @return 处理时，返回是否按键事件
     */
    private boolean processStateIdle(int keyChar, int keyCode, boolean realAction) {
        // No spelling in progress. A letter resets the decoder and starts a spelling; DEL goes to
        // the editor as a raw key pair; Enter types a newline. Modifiers, tab and unmapped keys
        // return false so the framework handles them. Other mapped keys commit directly: comma and
        // period as full-width punctuation, digits and space as themselves, for example '5'
        // commits "5".
        Logger.logInfo(logTag, "processStateIdle, " + keyChar + ", realAction" + realAction);
        if(keyChar >= 'a' && keyChar <= 'z'){
            if(!realAction){
                return true;
            }
            mSession.insertChar((char)keyChar, true);
            updateAfterChoice(-1);
            return true;
        }else if(KeyEvent.KEYCODE_DEL == keyCode){
            if(!realAction){
                return true;
            }
            simulateKeyEventDownUp(keyCode);
            return true;
        }else if(KeyEvent.KEYCODE_ENTER == keyCode){
            if(!realAction){
                return true;
            }
            sendKeyChar('\n');
            return true;
        }else if(keyChar == KeyEvent.KEYCODE_DPAD_LEFT ||
                KeyEvent.KEYCODE_DPAD_RIGHT == keyChar ||
                KeyEvent.KEYCODE_ALT_LEFT == keyCode ||
                KeyEvent.KEYCODE_ALT_RIGHT == keyCode ||
                KeyEvent.KEYCODE_SHIFT_LEFT == keyCode ||
                KeyEvent.KEYCODE_SHIFT_RIGHT == keyCode ||
                keyChar == 0 ||
                keyChar == '\t'){

            return false;
        }else{
            if(realAction){
                if(keyChar == ',' ||
                        keyChar == '.'){
                    commitPunctuation("", keyChar, false, ImeState.STATE_IDLE);
                }else{
                    if(keyChar != 0){
                        commitResultText(String.valueOf((char) keyChar));
                    }
                }
            }
            return true;
        }
    }
    /**
     * Synchronized on the service like acquireWakeLock, so the null check and release cannot
     * interleave with acquiring.
     */
    synchronized void releaseWakeLock() {
        if(this.mWakeLock != null) {
            this.mWakeLock.release();
            this.mWakeLock = null;
        }
    }
    /**
     * Works only while a candidates container exists. It deactivates the keyboard's candidate row,
     * empties the session candidates, and redraws through showCandidates(false), which also clears
     * the composing text.
     */
    private void resetCandidates(){
        Logger.logInfo(logTag, "Candidates window is to be reset");
        if(this.mCandidatesContainer != null){
            if(this.keyboardContainer != null && this.keyboardContainer.isShown()){
                keyboardContainer.setCandidatesActive(false);
            }
            mSession.clearCandidates();
            if(mCandidatesContainer != null && mCandidatesContainer.isShown()){
                showCandidates(false);
            }
        }
    }
    @Override
    public void onFinishInput() {
        Logger.logInfo(logTag, "onFinishInput.");
        simulateFallbackAllowed = true;
        resetState(false);
        super.onFinishInput();
    }

    @Override
    public void onFinishCandidatesView(boolean finishingInput) {
        Logger.logInfo(logTag, "onFinishCandidateView.");
        resetState(false);
        super.onFinishCandidatesView(finishingInput);
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        MyLog.d(logTag, "onFinishInputView, " + finishingInput);
        if(keyboardContainer != null) {
            keyboardContainer.onInputViewFinished();
        }
        this.inputStarted = false;
        releaseWakeLock();
        logState("onFinishInputView" + finishingInput);
        InputFinish action = new InputFinish();
        sendMessageToService(action.toJson());
        resetState(false);
        VoiceBroadcaster.sendExtra(this, "asr.input.action", "asr.input.action.stop");
        super.onFinishInputView(finishingInput);
    }
    @Override
    public boolean onEvaluateInputViewShown() {
        Logger.logInfo(logTag, "onEvaluateInputViewShown");
        super.onEvaluateInputViewShown();
        return true;
    }
    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }
    @Override
    public void hideWindow() {
        Logger.logInfo(logTag, "hideWindow");
        super.hideWindow();
    }
    @Override
    public void onUnbindInput() {
        super.onUnbindInput();
        Logger.logInfo(logTag, "onUnbindInput");
    }
    @Override
    public void requestHideSelf(int flags) {
        Logger.logInfo(logTag, "requestHideSelf," + flags);
        dismissCandidates();
        if (keyboardContainer != null) {
            if (this.keyboardContainer.isShown()) {
                this.keyboardContainer.resetKeyboard();
            }
        }
        super.requestHideSelf(flags);
    }
    /**
     * Returns to IDLE, clears the session and the composing text, and redraws the candidates.
     * Nothing happens while already IDLE, so an IDLE state never clears the editor's composing
     * region. With isFocusing set, an empty commit is also made.
     */
    public void resetState(boolean isFocusing){
        if(ImeState.STATE_IDLE == imeState){
            return;
        }
        imeState = ImeState.STATE_IDLE;

        mSession.resetBuffer();
        updateComposingText(false);
        if(isFocusing){
            commitResultText("");
        }
        resetCandidates();
    }
    /**
     * Without a candidates container nothing happens, not even the state reset.
     */
    public void dismissCandidates(){
        Logger.logInfo(logTag, "Candidates window is to be dismissed");
        if(this.mCandidatesContainer != null){
            resetState(false);
            setCandidatesVisible(false);
            if(keyboardContainer != null && keyboardContainer.isShown()){
                keyboardContainer.setCandidatesActive(false);
            }
        }
    }

    /**
     * Messages are dropped silently while the back service is not connected or when sending fails.
     */
    public void sendMessageToService(String text) {
        if(binder == null)
            return;
        try {
            binder.sendMessage(text);
        } catch (Exception e) {

        }
    }
    @Override
    public void onBindInput() {
        super.onBindInput();
        Logger.logInfo(logTag, "onBindInput");
    }
    /**
     * A new cursor position of 1 puts the caret right after the committed text, which replaces any
     * composing region.
     */
    public void commitResultText(String resultText) {
        Logger.logInfo(logTag, "commitResultText resultText:" + resultText);
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(resultText, 1);
        }
    }
    /**
     * INVISIBLE hides the candidates while keeping their space in the layout.
     */
    public void setCandidatesVisible(boolean visible){
        if(this.mCandidatesContainer == null){
            return;
        }
        if(visible){
            this.mCandidatesContainer.setVisibility(View.VISIBLE);
        }else{
            this.mCandidatesContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the whole field text, up to 1000000 characters. No connection, a null extracted text
     * or any other failure gives an empty string.
     */
    public String getInputText() {
        try {
            InputConnection ic = getCurrentInputConnection();
            ExtractedTextRequest request = new ExtractedTextRequest();
            request.hintMaxChars = 1000000;
            request.hintMaxLines = 10000;
            request.flags = 0;
            request.token = 1;
            return ic.getExtractedText(request, 0).text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Shows the session's remainingText as the composing region, or clears it when visible is
     * false; nothing happens without an editor connection.
     */
    private void updateComposingText(boolean visible){
        final InputConnection ic = getCurrentInputConnection();
        if(ic == null){
            return;
        }
        if(visible){
            ic.setComposingText(mSession.getRemainingText(), 1);
        }else{
            ic.setComposingText("", 1);
        }
    }
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions){
        if(!isFullscreenMode()){
            return;
        }
        if(completions == null || completions.length <= 0 || inputModeSwitcher == null){
            return;
        }
        if(keyboardContainer != null && this.keyboardContainer.isShown()){
            if(inputModeSwitcher.isChineseMode()) {
                if (ImeState.STATE_IDLE != imeState && ImeState.STATE_PREDICT != imeState){ // candidate or composing state, or
                    return;
                }
            }
            imeState = ImeState.STATE_APP_COMPLETION;
            mSession.setCompletions(completions);
            showCandidates(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logInfo(logTag, "onConfigurationChanged newConfig:" + newConfig);
        ScreenUtils.setCustomDensity(appContext);
        ConfigManager.getInstance(appContext).updateConfiguration(newConfig, appContext);
        WordsUtils.sendActionToMonitorService(this, "msg.action", "msg.action.locale.change");
        if(null != inputModeSwitcher){
            inputModeSwitcher.reloadConfig();
        }
        if(null != keyboardContainer){
            keyboardContainer.resetKeyboard();
        }
        super.onConfigurationChanged(newConfig);
        resetState(false);
    }

    @Override
    public void onDestroy() {
        Logger.logInfo(logTag, "onDestroy");
        try{
            unbindPinyinService();
        }catch (Exception e){
            MyLog.d(logTag, "unbind error!");
        }
        try{
            unbindBackService();
        }catch (Exception e){
            MyLog.d(logTag, "unbind2 error!");
        }

        try{
            Intent service = new Intent(appContext, PinyinDecoderService.class);
            appContext.stopService(service);
            service = new Intent(appContext, BackService.class);
            appContext.stopService(service);
            inputModeSwitcher = null;
            mSession = null;
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public boolean isInputStarted() {
        return inputStarted;
    }

    public void onChoiceTouched(int activeCandiatePos) {
        // In COMPOSING a touch only switches to candidate selection. In INPUT or PREDICT the
        // touched candidate is chosen. In APP_COMPLETION the matching CompletionInfo is committed
        // through commitCompletion and the state is reset.
        Logger.logInfo(logTag, "onChoiceTouched, canNo:" + activeCandiatePos
                + ", mImeState:" + imeState);
        if(ImeState.STATE_COMPOSING == imeState){
            setStateInput(true);
            return;
        }
        if(ImeState.STATE_INPUT == imeState
                || ImeState.STATE_PREDICT == imeState){
            commitCandidateAt(activeCandiatePos);
        }else if(ImeState.STATE_APP_COMPLETION == imeState){
            if(mSession.mCompletions != null && activeCandiatePos >= 0
                    && activeCandiatePos < mSession.mCompletions.length){
                CompletionInfo completion = mSession.mCompletions[activeCandiatePos];
                if(completion != null){
                    final InputConnection ic = getCurrentInputConnection();
                    ic.commitCompletion(completion);
                }
            }
            resetState(false);
        }
        return;
    }

    /**
     * Outside Chinese mode it commits the loaded candidate at the index, if any, and resets. In
     * Chinese mode it queries the decoder, or picks a prediction, and then either commits a fully
     * fixed choice and moves to PREDICT, or updates the composing display. When nothing decoded
     * remains, the state is reset.
     */
    private void updateAfterChoice(int activeCandiatePos) {
        Logger.logInfo(logTag, "chooseAndUpdate," + activeCandiatePos);
        if(!inputModeSwitcher.isChineseMode()) {
            String resultStr = mSession.getChoiceAt(activeCandiatePos);
            if (resultStr != null) {
                commitResultText(resultStr);
            }
            resetState(false);
            return;
        }

        if(ImeState.STATE_PREDICT != imeState){
            mSession.fetchCandidates(activeCandiatePos);
        }else{
            mSession.choosePrediction(activeCandiatePos);
        }
        if(mSession.getDecodedText().length() > 0) {
            String resultStr = mSession.getCommitText();
            // Only an explicit choice that fixes the whole spelling commits. imeState is set to
            // PREDICT before setSurroundingText so that its page load calls getPredictList.
            if (activeCandiatePos >= 0 && mSession.isFullyDecoded()) {
                commitResultText(resultStr);
                imeState = ImeState.STATE_PREDICT;
                if (keyboardContainer != null) {
                    if (keyboardContainer.isShown()) {
                        this.keyboardContainer.setCandidatesActive(false);
                    }
                }
                InputConnection inputConnection = getCurrentInputConnection();
                if(SettingsManager.isPredictionEnabled()) {
                    if(inputConnection != null){
                        // Predictions are keyed on at most the 3 characters before the cursor;
                        // with no prediction results the state falls back to IDLE.
                        CharSequence leftWords = inputConnection.getTextBeforeCursor(3, 0);
                        if(leftWords != null) {
                            mSession.setSurroundingText(leftWords);
                        }
                    }
                }else{
                    mSession.clearCandidates();
                }
                if(mSession.candidates.size() <= 0){
                    resetState(false);
                    return;
                }
                showCandidates(false);
                return;
            } else {
                // From IDLE, a decoder cursor of 0 starts in COMPOSING and any other value in
                // INPUT. From other states only a complete sentence switches to COMPOSING, and the
                // candidates and composing text are then redrawn.
                if (this.imeState == ImeState.STATE_IDLE) {
                    if (mSession.getComposingCursor() == 0) {
                        setComposingState(true);
                    } else {
                        setStateInput(true);
                    }
                } else if (mSession.isSentenceComplete()) {
                    setComposingState(true);
                }
                showCandidates(true);
                return;
            }
        }
        resetState(false);
    }
    /**
     * Only sets the state and, with refresh, activates the keyboard's candidate row; the callers
     * redraw afterwards.
     */
    private void setComposingState(boolean refresh){
        imeState = ImeState.STATE_COMPOSING;
        if(refresh){
            if(this.keyboardContainer != null && keyboardContainer.isShown()){
                keyboardContainer.setCandidatesActive(true);
            }
        }


    }



    synchronized boolean filterKeyEvent(int keyCode, KeyEvent keyEvent) {
        // Only search, function, window, voice-assist and conversion keys, plus back and escape
        // below API 34, get past the switch; every other key returns false at once. Callers ignore
        // the return value, so this only has side effects.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
            case KeyEvent.KEYCODE_WINDOW:
            case KeyEvent.KEYCODE_VOICE_ASSIST:
            case KeyEvent.KEYCODE_MUHENKAN:
            case KeyEvent.KEYCODE_HENKAN:
            case KeyEvent.KEYCODE_KATAKANA_HIRAGANA:
                break;
            default: {
                return false;
            }
        }

        long nowTime = System.currentTimeMillis();
        // Downs within 1000 ms of the previous down are dropped, and the time is still updated, so
        // a key held or tapped rapidly stays suppressed. Example: downs at 0, 800 and 1900 ms: the
        // second is dropped, the third passes because 1900 ≥ 800 + 1000.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            keyPressed = true;
            // 1000ms 内重复按下不处理
            if(nowTime < lastKeyDownTime + 1000l)
            {
                lastKeyDownTime = nowTime;
                return true;
            }
            else
            {
                lastKeyDownTime = nowTime;
            }
        }else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // Each key-up cancels any pending up message and schedules a new one 600 ms later;
            // keyUpHandler sends it only if no new down arrived in between.
            keyPressed = false;
            Message msg = keyUpHandler.obtainMessage();
            msg.obj = keyEvent.getKeyCode();
            keyUpHandler.removeCallbacksAndMessages(null);
            keyUpHandler.sendMessageDelayed(msg, 600);
            return true;
        }
        // 无障碍服务未开启时，通过广播发送按键
        if (!AccessibilityUtil.isAccessibilityServiceEnabled(this)) {
            VoiceBroadcaster.sendKeyEvent(this, keyEvent.getKeyCode(), keyEvent.getAction());
            return true;
        }
        return false;
    }

    /**
     * Time of the last ACTION_DOWN checked by filterKeyEvent, shared by all filtered keys.
     */
    private long lastKeyDownTime = 0;

    /**
     * Reset to true in onStartInput and onFinishInput and cleared when simulateKeyEventDownUp
     * sends a non-digit key. After a SecurityException the repeat thread starts and stops the pop
     * service first only while this is false.
     */
    private boolean simulateFallbackAllowed = true;
    /**
     * Sends a down and up pair through the editor connection. Any non-digit key clears the
     * fallback flag. The pair is sent while holding the service monitor used by filterKeyEvent and
     * the wake-lock methods.
     */
    private void simulateKeyEventDownUp(int keyCode) {
        Logger.logInfo(logTag, "simulateKeyEventDownUp," + keyCode);
        InputConnection inputConnection = getCurrentInputConnection();
        if(inputConnection == null){
            Logger.logInfo(logTag, "simulateKeyEventDownUp, ic null");
            return;
        }
        if(!(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)){
            simulateFallbackAllowed = false;
        }
        synchronized (this) {
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
    long lastEventTime = 0;
    ExtractedTextRequest extractedTextRequest;
    /**
     * Runs on the thread that created the service and replays "keyCode" and "Action" from the
     * message bundle through this service's own onKeyDown and onKeyUp, so simulated keys follow
     * the same path as real ones.
     */
    Handler keyEventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int keyCode = msg.getData().getInt("keyCode");
            int action = msg.getData().getInt("Action");
            Logger.logInfo(logTag, "handler key," + keyCode
            + ",action "+ action);
            if(action == KeyEvent.ACTION_DOWN){
                onKeyDown(keyCode, new KeyEvent(action, keyCode));
            }else if(action == KeyEvent.ACTION_UP){
                onKeyUp(keyCode, new KeyEvent(action, keyCode));
            }
            return false;
        }
    });

    /**
     * Broadcasts the delayed key-up for the key code in msg.obj only if no new key-down set
     * keyPressed during the delay.
     */
    Handler keyUpHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int keyCode = (int) msg.obj;
            if(!keyPressed){
                VoiceBroadcaster.sendKeyEvent(appContext, keyCode, KeyEvent.ACTION_UP);
            }
            return false;
        }
    });

    /**
     *
     * @param keyCode 需要重复按键的键盘值
     * @param repeatTimes 重复次数
     * @param delayMs 开始前的延时
     */
    private void simulateKeyRepeat(final AirInputMethod ims, final int keyCode, final int repeatTimes, final long delayMs) {
        // Replays a key on a new worker thread at least once, after a wait of delayMs + 50 ms.
        // While input is active it posts a down, waits 100 ms and posts an up; otherwise it
        // injects through Instrumentation, whose sync call cannot run on the main thread. Repeats
        // are 200 ms apart. Example: 3 repeats with delayMs 0 give three presses about 300 ms
        // apart.
        simulateThread = new Thread() {
            public void run(){
                try {
                    int i = Math.max(1, repeatTimes);
                    Thread.sleep(delayMs + 50);
                    do {
                        i--;
                        MyLog.d(logTag, "simulateKey, isEditing, " + inputStarted);
                        if(inputStarted){
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("keyCode", keyCode);
                            bundle.putInt("Action", KeyEvent.ACTION_DOWN);
                            msg.setData(bundle);
                            keyEventHandler.sendMessage(msg);
                            Thread.sleep(100);
                            Message msgUp = new Message();
                            Bundle bundleUp = new Bundle();
                            bundleUp.putInt("keyCode", keyCode);
                            bundleUp.putInt("Action", KeyEvent.ACTION_UP);
                            msgUp.setData(bundleUp);
                            keyEventHandler.sendMessage(msgUp);
                        }else {
                            try{
                                Instrumentation instrumentation = new Instrumentation();
                                instrumentation.sendCharacterSync(keyCode);
                            }catch (SecurityException ex){
                                MyLog.d(logTag, "simulateKey, SecurityException");
                                if(!simulateFallbackAllowed){
                                    MyLog.d(logTag, "last simulate key fault");
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                                        startPopService();
                                        Thread.sleep(300);
                                        stopPopService();
                                    }
                                }
                                simulateKeyEventDownUp(keyCode);
                            }
                        }
                        MyLog.d("InputKey", "result: " + keyCode + ", edit:" + inputStarted);
                        if(i > 0){
                            Thread.sleep(200);
                        }
                    }while(i > 0);
                }catch (Exception e){
                    MyLog.e("InputKey", e.toString());
                }
            }
        };
        simulateThread.start();
    }

    /**
     * Starts the pop service in this package with the "asr.display.user.dot" display extra;
     * stopPopService stops it with an identical intent.
     */
    private void startPopService() {
        Intent intent = new Intent();
        intent.setAction("com.sellator.quavador.action.pop");
        intent.setPackage(appContext.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("asr.display.action", "asr.display.user.dot");
        intent.putExtras(bundle);

        appContext.startService(intent);
    }

    private void stopPopService() {
        Intent intent = new Intent();
        intent.setAction("com.sellator.quavador.action.pop");
        intent.setPackage(appContext.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("asr.display.action", "asr.display.user.dot");
        intent.putExtras(bundle);

        appContext.stopService(intent);
    }

    private Thread delayedKeyThread = null;
    /**
     * Only the newest request waits: a still-waiting earlier one is interrupted, while a running
     * simulateThread is never interrupted. The waiter polls every 20 ms until that thread ends and
     * returns without simulating if interrupted.
     */
    private void queueKeyRepeat(final AirInputMethod ims, final int keyCode, final int repeatTimes, final long delayMs) {
        if(delayedKeyThread != null && delayedKeyThread.isAlive()){
            delayedKeyThread.interrupt();
        }
        delayedKeyThread = new Thread(){
            @Override
            public void run() {
                // 首先等待模拟按键线程结束
                if(simulateThread != null){
                    while(simulateThread.isAlive()){
                        try {
                            Thread.sleep(20);
                            MyLog.d(logTag, "w--");
                        }catch (Exception e){
                            MyLog.e(logTag, "thread exception, exit");
                            return;
                        }
                    }
                }
                simulateKeyRepeat(ims, keyCode, repeatTimes, delayMs);
            }
        };
        delayedKeyThread.start();
    }

    /**
     * Only ',' and '.' are handled, mapped to full-width '，' and '。' after the given text, for
     * example "你好" and ',' give "你好，". Any other character commits nothing and leaves the state
     * unchanged.
     */
    private void commitPunctuation(String text, int punc, boolean autoCandidate, ImeState nextState) {
        String punctuationStr = null;
        if(',' == punc){
            punctuationStr = text + "，";
        }else if('.' == punc){
            punctuationStr = text + "。";
        }else{
            return;
        }
        commitResultText(punctuationStr);
        if(autoCandidate){
            resetCandidates();
        }
        imeState = nextState;
    }
    /**
     * True when there is no keyboard or the input view is hidden; the key handlers then defer to
     * the superclass.
     */
    public boolean isImeServiceStopped(){
        if(keyboardContainer == null ||
                !isInputViewShown()
        ){
            return true;
        }
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logInfo(logTag, "onKeyDown," + keyCode);
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            filterKeyEvent(keyCode, event);
        }
        if (isImeServiceStopped()){
            Logger.logInfo(logTag, "onKeyDown isImeServiceStop keyCode:" + keyCode);
            return super.onKeyDown(keyCode, event);
        }
        Logger.logInfo(logTag, "onKeyDown keyCode:" + keyCode);
        // When continuous input is disabled, Enter and center skip this on key-down and are
        // handled in onKeyUp instead.
        if(!ImsConstant.DISABLE_IMS_CONTINUOUS_INPUT
                || (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)){
            if(inputModeSwitcher != null && inputModeSwitcher.isChineseMode() && keyboardContainer != null){
                int listenState = keyboardContainer.getSelectRow();
                boolean consumed = mCandidatesContainer.handleKeyEvent(keyCode, event, listenState);
                boolean isFocus = mCandidatesContainer.getIsFocus();
                keyboardContainer.setFocus(!isFocus);
                if(consumed){
                    return true;
                }
                // DEL goes straight to processKey, before the keyboard container sees it.
                if(keyCode == KeyEvent.KEYCODE_DEL && processKey(event, true)){
                    return true;
                }
            }
        }
        // With continuous input disabled, every key-down is consumed while the candidates hold
        // focus.
        if(ImsConstant.DISABLE_IMS_CONTINUOUS_INPUT
                && inputModeSwitcher != null && inputModeSwitcher.isChineseMode() && mCandidatesContainer.getIsFocus()){
            Logger.logInfo(logTag, "onKeyDown candidateFocus:" + mCandidatesContainer.getIsFocus());
            return true;
        }
        if(keyboardContainer != null && keyboardContainer.handleKeyDown(keyCode, event)){
            return true;
        }
        if(processKey(event, true)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.logInfo(logTag, "onKeyUp," + keyCode);
        if(event.getAction() == KeyEvent.ACTION_UP){
            filterKeyEvent(keyCode, event);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && processKey(event, false)){
            return true;
        }
        if(isImeServiceStopped()){
            Logger.logInfo(logTag, "onKeyUp isImeServiceStop keyCode:" + keyCode);
            return super.onKeyUp(keyCode, event);
        }
        Logger.logInfo(logTag, "onKeyUp keyCode:" + keyCode);
        // With continuous input disabled, Enter and center act on key-up through the candidates
        // container, matching their skip in onKeyDown.
        if(ImsConstant.DISABLE_IMS_CONTINUOUS_INPUT && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)){
            if(inputModeSwitcher != null && inputModeSwitcher.isChineseMode() && keyboardContainer != null){
                int listenState = keyboardContainer.getSelectRow();
                boolean consumed = mCandidatesContainer.handleKeyEvent(keyCode, event, listenState);
                boolean isFocus = mCandidatesContainer.getIsFocus();
                keyboardContainer.setFocus(!isFocus);
                if(consumed){
                    return true;
                }
                if(keyCode == KeyEvent.KEYCODE_DEL && processKey(event, true)){
                    return true;
                }
            }
        }
        if(keyboardContainer != null && keyboardContainer.handleKeyUp(keyCode, event)){
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        Logger.logInfo(logTag, "onStartInput");
        this.editorInfo = editorInfo;
        simulateFallbackAllowed = true;
        resetState(false);
    }

    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        return true;
    }
    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        MyLog.d(logTag, "onStartInputView");
        ScreenUtils.setCustomDensity(this);
        if(inputModeSwitcher != null){
            inputModeSwitcher.prepareForEditor(editorInfo);
        }
        inputStarted = true;
        // 1. acquire wake-lock
        acquireWakeLock();
        VoiceBroadcaster.sendExtra(this, "asr.input.action", "asr.input.action.start");

        // 2. send current input text to backService
        if(BaseUtils.isNetworkAvailable(this)
                && TextUtils.isEmpty(ExHttpConfig.getInstance().getLocalAddress())){
            restartBackService();
        }
        String inputStr = getInputText();
        logState("onStartInputView: text--" + inputStr);
        InputStart action = new InputStart();
        action.text = inputStr;
        sendMessageToService(action.toJson());


        if(keyboardContainer != null){
            this.keyboardContainer.onInputViewStarted();
            if(disableVoiceInput){
                this.keyboardContainer.hideVoiceInput();
            }
        }

        resetState(false);
        if(keyboardContainer != null) {
            keyboardContainer.setTip(null);
        }
        setCandidatesVisible(false);
    }
    /**
     * Runs on a worker thread because it sleeps 1000 ms between stopping and starting; nothing
     * happens while the back service is not connected. The completion log is posted to the
     * service's handler.
     */
    private void restartBackService() {
        new Thread(){
            public void run() {
                try {
                    if(binder != null) {
                        binder.stopBackService();
                        Thread.sleep(1000);
                        binder.startBackService();
                        postOnUi(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.d(logTag, appContext.getString(R.string.restart_finished));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    @Override
    public void onInitializeInterface() {
        MyLog.d(logTag, "onInitializeInterface");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                String msg = bundle.getString("asr.input.msg");
                if(!TextUtils.isEmpty(msg)){
                    MyLog.d(logTag, "got input msg:" + msg);
                    imsDispatcher.dispatch(this, msg);
                }
                String asrStatus = bundle.getString("asr.Status");
                if(!TextUtils.isEmpty(asrStatus)){
                    MyLog.d(logTag, "get asr status:" + asrStatus);
                    if(asrStatus.equals("asr.ready")){
                        if(keyboardContainer != null) {
                            keyboardContainer.onAsrReady();
                        }
                    }else if(asrStatus.equals("asr.begin")){
                        if(keyboardContainer != null) {
                            keyboardContainer.onAsrBegin();
                        }
                    }else if(asrStatus.equals("asr.exit")){
                        if(keyboardContainer != null) {
                            keyboardContainer.onAsrExit();
                        }
                    }
                }
                String asrResult = bundle.getString("asr.input.text");
                if(!TextUtils.isEmpty(asrResult)){
                    MyLog.d(logTag, "got input text:" + asrResult);
                    if(keyboardContainer != null) {
                        keyboardContainer.setAsrResult(asrResult);
                    }
                }

                String action = bundle.getString("asr.input.action");
                if (!TextUtils.isEmpty(action)) {
                    MyLog.d(logTag, "got input text:" + action);
                    if(action.equals("asr.input.keyevent")){
                        try{
                            int keyCode = bundle.getInt("KeyCode");
                            // The requested key action is only logged; queueKeyRepeat always sends
                            // complete down and up pairs.
                            int actionType = bundle.getInt("KeyAction", -1);
                            int repeatTimes = bundle.getInt("RepeatTimes", 1);
                            long duration = bundle.getLong("DelayMs", 0);
                            MyLog.d(logTag, "require key event, "
                                    + keyCode + ", " + actionType + ", " + repeatTimes + ", " + duration);
                            queueKeyRepeat(this, keyCode, repeatTimes, duration);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                action = bundle.getString("input.action");
                if (!TextUtils.isEmpty(action)) {
                    MyLog.d(logTag, "got input action:" + action);
                    if(action.equals("input.action.voice.disable")){
                        disableVoiceInput = true;
                        if(keyboardContainer != null) {
                            keyboardContainer.hideVoiceInput();
                        }
                    }else if(action.equals("msg.action.keyboard.change")){
                        if(keyboardContainer != null) {
                            keyboardContainer.onKeyboardChange();
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the lock only when none is held, so repeated calls never stack locks.
     * SCREEN_BRIGHT_WAKE_LOCK keeps the screen bright, and ON_AFTER_RELEASE keeps it on a little
     * longer after release. The lock has no timeout and is held until releaseWakeLock.
     */
    synchronized void acquireWakeLock() {
        if(this.mWakeLock == null) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            if(powerManager != null) {
                this.mWakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE
                                | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                        "InputMethod");
                this.mWakeLock.acquire();
            }
        }
    }
}
