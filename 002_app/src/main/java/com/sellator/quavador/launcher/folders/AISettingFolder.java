/*
 * Lets the user pick a speech-recognition language and holds the wake-mode radio buttons. When the
 * layout finishes inflating, it loads the cached SettingInfo, binds the radio views and checks the
 * button that matches the stored recognition language ID. It then adds a listener that saves a new
 * choice under "recLanguageId", sends the matching language key to the monitor service and speaks
 * a confirmation through the synthesizer service. The key overrides decide which Back, Menu,
 * Confirm and navigation presses the folder consumes, based on which radio button has focus.
 */
package com.sellator.quavador.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import app.language.LanguageMap;

import com.sellator.quavador.R;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.launcher.Launcher;
import com.sellator.quavador.launcher.folders.base.FolderBase;
import com.sellator.quavador.superuser.SettingInfo;
import com.sellator.quavador.superuser.SharedPrefsCtl;
import com.sellator.quavador.utils.SpeechUtils;

public class AISettingFolder extends FolderBase {
    /**
     * Tab index given to focusTab, so a Menu press from a language radio returns focus to this
     * folder's tab.
     */
    final int folderIndex = 5;

    private Context context;
    /**
     * Stays null when no cache can be loaded; then the standard radio is shown checked and the
     * change listener never saves anything.
     */
    private SettingInfo settingInfo = null;
    private String channelId = null;

    RadioButton standardRadio;
    RadioButton englishRadio;
    RadioButton cantoneseRadio;
    RadioButton sichuanRadio;
    RadioButton minnanRadio;
    RadioButton henanRadio;
    RadioButton guizhouRadio;
    RadioButton hunanRadio;
    RadioButton shanghaiRadio;
    RadioButton shaanxiRadio;

    RadioGroup languageGroup;

    RadioButton wakeModeStrictRadio;
    RadioButton wakeModeIntermediateRadio;
    RadioButton wakeModeLooseRadio;

    RadioGroup wakeModeGroup;

    public AISettingFolder(Context context) {
        super(context);
        this.context = context;
    }

    public AISettingFolder(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public AISettingFolder(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
    }

    public static FolderBase createFolder(Launcher launcher, int type) {
        return (FolderBase) FolderBase.inflateFolderLayout(launcher, type);
    }

    /**
     * Also replaces the stored context with the one passed in before reading the channel ID from
     * it.
     */
    private void updateChannelId(Context context) {
        this.context = context;
        channelId = BaseUtils.getChannelID(context);
    }

    @Override
    public boolean onKeyBack(KeyEvent keyEvent) {
        // Returning true marks Back as handled; the strict wake-mode radio and the shaanxi radio
        // always consume it.
        if (wakeModeStrictRadio.isFocused() || shaanxiRadio.isFocused()) {
            return true;
        }
        // When the shaanxi radio is INVISIBLE or GONE, the sichuan radio consumes Back in its
        // place. Any other focused view returns false.
        if (shaanxiRadio.getVisibility() != View.VISIBLE) {
            return sichuanRadio.isFocused();
        }
        return false;
    }

    @Override
    public boolean onKeyMenu(KeyEvent keyEvent) {
        // Only the ten language radios react to Menu. Wake-mode radios fall through to false.
        if (standardRadio.isFocused() || englishRadio.isFocused() || cantoneseRadio.isFocused() ||
                sichuanRadio.isFocused() || minnanRadio.isFocused() || henanRadio.isFocused() ||
                shanghaiRadio.isFocused() || guizhouRadio.isFocused() || hunanRadio.isFocused() ||
                shaanxiRadio.isFocused()) {
            // Focus moves only on ACTION_DOWN, but the matching ACTION_UP is also returned as
            // handled, so neither half of the press reaches other handlers.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                Launcher.getInstance().keyHandler.contentLayout.tabRadioLayout.focusTab(folderIndex);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyConfirm(KeyEvent keyEvent) {
        // Confirm is consumed only while a wake-mode radio has focus. Language radios return false
        // and leave the press to the caller.
        return wakeModeStrictRadio.isFocused() || wakeModeIntermediateRadio.isFocused() || wakeModeLooseRadio.isFocused();
    }

    @Override
    public boolean onKeyNavigate(KeyEvent keyEvent) {
        // On the first language radio, navigation scrolls the ScrollView back to its top-left
        // origin and consumes the key.
        if (standardRadio.isFocused()) {
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.smoothScrollTo(0, 0);
            return true;
        }

        // The strict wake-mode radio consumes navigation without moving anything.
        if (wakeModeStrictRadio.isFocused()) {
            return true;
        }
        return false;
    }

    @Override
    public void showFolder() {

    }

    @Override
    public void hideFolder() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before the switch below, which reads the recognition language from it.
        settingInfo = SettingInfo.loadSettingInfoCache(context);
        standardRadio = (RadioButton) findViewById(R.id.standard_radio);
        englishRadio = (RadioButton) findViewById(R.id.english_radio);
        cantoneseRadio = (RadioButton) findViewById(R.id.cantonese_radio);
        sichuanRadio = (RadioButton) findViewById(R.id.sichuan_radio);
        minnanRadio = (RadioButton) findViewById(R.id.minnan_radio);
        henanRadio = (RadioButton) findViewById(R.id.henan_radio);
        hunanRadio = (RadioButton) findViewById(R.id.hunan_radio);
        // The field is bound to R.id.shanxi_radio, the same ID the listener maps to code 30007.
        shaanxiRadio = (RadioButton) findViewById(R.id.shanxi_radio);
        shanghaiRadio = (RadioButton) findViewById(R.id.shanghai_radio);
        guizhouRadio = (RadioButton) findViewById(R.id.guizhou_radio);

        wakeModeStrictRadio = (RadioButton) findViewById(R.id.wake_mode_strict_radio);
        wakeModeIntermediateRadio = (RadioButton) findViewById(R.id.wake_mode_intermediate_radio);
        wakeModeLooseRadio = (RadioButton) findViewById(R.id.wake_mode_loose_radio);

        languageGroup = (RadioGroup) findViewById(R.id.languageRadioGroup);
        wakeModeGroup = (RadioGroup) findViewById(R.id.wakeModeRadioGroup);

        updateChannelId(context);
        // Used when settingInfo is null. 1536, 1537 and any code without its own case all fall to
        // the default branch, which checks the standard radio.
        int curRecLang = LanguageMap.defaultCode;
        if (settingInfo != null) {
            curRecLang = settingInfo.getRecLanguageId();
        }
        // The initial check happens before the listener is attached, so restoring the saved choice
        // does not save it again or speak a confirmation.
        switch (curRecLang) {
            case 1536:
            case 1537:
            default:
                languageGroup.check(standardRadio.getId());
                break;
            case 1637:
                languageGroup.check(cantoneseRadio.getId());
                break;
            case 1737:
                languageGroup.check(englishRadio.getId());
                break;
            case 1837:
                languageGroup.check(sichuanRadio.getId());
                break;
            case 30003:
                languageGroup.check(minnanRadio.getId());
                break;
            case 30004:
                languageGroup.check(guizhouRadio.getId());
                break;
            case 30005:
                languageGroup.check(henanRadio.getId());
                break;
            case 30006:
                languageGroup.check(hunanRadio.getId());
                break;
            case 30007:
                languageGroup.check(shaanxiRadio.getId());
                break;
            case 30008:
                languageGroup.check(shanghaiRadio.getId());
                break;
        }

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Zero marks a checked ID that matches no case; the guard below then skips saving
                // and announcing.
                int recLang = 0;
                // Fallback text from resources; every matched case overwrites it with its own
                // spoken line.
                String toastStr = context.getResources().getString(R.string.language_switched_to_mandarin);
                switch (checkedId) {
                    case R.id.standard_radio:
                        recLang = LanguageMap.defaultCode;
                        toastStr = "已切换为普通话模式";
                        break;
                    case R.id.cantonese_radio:
                        recLang = 1637;
                        toastStr = "已切换为粤语模式";
                        break;
                    case R.id.english_radio:
                        recLang = 1737;
                        toastStr = "Switch to English Mode";
                        break;
                    case R.id.sichuan_radio:
                        recLang = 1837;
                        toastStr = "已切换为四川话模式";
                        break;
                    case R.id.minnan_radio:
                        recLang = 30003;
                        toastStr = "已切换为闽南语";
                        break;
                    case R.id.guizhou_radio:
                        recLang = 30004;
                        toastStr = "已切换为贵州话";
                        break;
                    case R.id.henan_radio:
                        recLang = 30005;
                        toastStr = "已切换为河南话";
                        break;
                    case R.id.hunan_radio:
                        recLang = 30006;
                        toastStr = "已切换为湖南话";
                        break;
                    case R.id.shanghai_radio:
                        recLang = 30008;
                        toastStr = "已切换为上海话";
                        break;
                    case R.id.shanxi_radio:
                        recLang = 30007;
                        toastStr = "已切换为陕西话模式";
                        break;
                }

                // Example: checking the cantonese radio gives recLang 1637. That value is saved,
                // converted by LanguageMap to its key for the "asr.lang" action, and the cantonese
                // line is spoken.
                if (recLang != 0 && settingInfo != null) {
                    // A fresh SharedPrefsCtl is made for each change, on the same prefs file name
                    // that SettingInfo reports.
                    SharedPrefsCtl sharedPrefsCtl = new SharedPrefsCtl(SettingInfo.getSharedPrefsFileName());
                    sharedPrefsCtl.save(context, "recLanguageId", recLang);
                    LanguageMap languageMap = LanguageMap.getInstance();
                    // The monitor service receives the string key from LanguageMap, not the
                    // numeric code that is stored.
                    String langCode = languageMap.getKeyByCode(recLang);
                    SpeechUtils.sendActionToMonitorService(context, "asr.lang", langCode);
                    SpeechUtils.sendAudioTextToSynthesizerService(context, toastStr);
                }
            }
        });
    }

    @Override
    public synchronized void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view.getTag() != null) {
            contentView = view;
        }
    }
}
