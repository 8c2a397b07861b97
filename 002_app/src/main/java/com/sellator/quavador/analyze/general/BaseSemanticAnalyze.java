package com.sellator.quavador.analyze.general;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.analyze.appstore.AppStoreBase;
import com.sellator.quavador.analyze.corporate.CorporateBase;
import com.sellator.quavador.analyze.education.AIEducationBase;
import com.sellator.quavador.analyze.karaoke.AIKaraokeBase;
import com.sellator.quavador.analyze.live.AILiveBase;
import com.sellator.quavador.analyze.music.AIMusicBase;
import com.sellator.quavador.analyze.priledor.PrileDorBase;
import com.sellator.quavador.analyze.psvideo.PSVideoBase;
import com.sellator.quavador.analyze.shopping.AIShoppingBase;
import com.sellator.quavador.analyze.story.AIStoryBase;
import com.sellator.quavador.analyze.video.AIVideoBase;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.WordsUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a recognised text into SemanticCategory bits. The keywords come from the semantic package
 * (semantic.data, unpacked into the cache dir): semantic_keyword_category holds one
 * "keyword,category" a line, the category a decimal bit mask. The skill and corporate handlers add
 * their own device, scene and keyword names, and an "open X" whose app belongs to a registered kind
 * gets that kind's bit.
 */
public class BaseSemanticAnalyze {
    private Context context;
    private SemanticInfo semanticInfo = new SemanticInfo();

    private AILiveBase aiLive;
    private PrileDorBase prileDor;
    private AIShoppingBase aiShopping;
    private AIStoryBase aiStory;
    private AppStoreBase appStore;
    private AIVideoBase aiVideo;
    private AIMusicBase aiMusic;
    private AIKaraokeBase aiKaraoke;
    private AIEducationBase aiEducation;
    private PSVideoBase psVideo;
    private CorporateBase corporate;

    public BaseSemanticAnalyze(Context context) {
        this.context = context;
    }

    public void setAILive(AILiveBase aiLive) { this.aiLive = aiLive; }
    public void setPrileDor(PrileDorBase prileDor) { this.prileDor = prileDor; }
    public void setAIShopping(AIShoppingBase aiShopping) { this.aiShopping = aiShopping; }
    public void setAIStory(AIStoryBase aiStory) { this.aiStory = aiStory; }
    public void setAppStore(AppStoreBase appStore) { this.appStore = appStore; }
    public void setAIVideo(AIVideoBase aiVideo) { this.aiVideo = aiVideo; }
    public void setAIMusic(AIMusicBase aiMusic) { this.aiMusic = aiMusic; }
    public void setAIKaraoke(AIKaraokeBase aiKaraoke) { this.aiKaraoke = aiKaraoke; }
    public void setAIEducation(AIEducationBase aiEducation) { this.aiEducation = aiEducation; }
    public void setPSVideo(PSVideoBase psVideo) { this.psVideo = psVideo; }
    public void setCorporate(CorporateBase corporate) { this.corporate = corporate; }

    public SemanticInfo getAsrSemanticInfo() {
        return semanticInfo;
    }

    public synchronized void parseAsrText(String topApp, String text) {
        semanticInfo.clear();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String lower = text.toLowerCase();

        File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + "semantic_keyword_category");
        try {
            List<String> lines = FileUtils.readLines(file, "UTF-8");
            for (String line : lines) {
                int pos = line.lastIndexOf(',');
                if (pos <= 0) {
                    continue;
                }
                String keyword = line.substring(0, pos).trim();
                if (lower.contains(keyword.toLowerCase())) {
                    addKeyword(keyword, Long.parseLong(line.substring(pos + 1).trim()));
                }
            }
        } catch (Exception e) {
            MyLog.d("BaseSemanticAnalyze", "no semantic package: " + e.getMessage());
        }

        if (prileDor != null) {
            addNames(lower, prileDor.getDeviceList(), SemanticCategory.SEMANTIC_PRILEDOR);
            addNames(lower, prileDor.getSceneList(), SemanticCategory.SEMANTIC_PRILEDOR);
        }
        if (corporate != null) {
            addNames(lower, corporate.getKeywordList(), SemanticCategory.SEMANTIC_CORPORATE);
        }

        if ((semanticInfo.getAsrCategory() & SemanticCategory.SEMANTIC_APP) != 0) {
            addAppCategory(text);
        }
        MyLog.d("BaseSemanticAnalyze", text + " -> " + semanticInfo.getAsrCategory());
    }

    private void addKeyword(String keyword, long category) {
        semanticInfo.addAsrCategory(category);
        semanticInfo.addKeyword(keyword, category);
    }

    private void addNames(String lower, ArrayList<String> names, long category) {
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (!TextUtils.isEmpty(name) && lower.contains(name.toLowerCase())) {
                addKeyword(name, category);
            }
        }
    }

    /**
     * "打开X": the app named X (found as GeneralController.openAppByName finds it), when one of the
     * registered kinds claims its package, adds that kind's bit (the same kinds the main task reads
     * from the top app).
     */
    private void addAppCategory(String text) {
        String name = text;
        for (String verb : new String[]{"打开", "启动", "启用"}) {
            name = WordsUtils.deleteStartWords(name, verb);
        }
        String pkg = BaseUtils.getPackageByName(context, name);
        if (!TextUtils.isEmpty(pkg)) {
            semanticInfo.addAsrCategory(getAppCategory(pkg));
        }
    }

    private long getAppCategory(String pkg) {
        long category = 0;
        if (aiLive != null && aiLive.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_LIVE;
        if (aiVideo != null && aiVideo.checkCategory(context, pkg)) category |= SemanticCategory.SEMANTIC_VIDEO;
        if (aiKaraoke != null && aiKaraoke.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_KTV;
        if (aiMusic != null && aiMusic.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_MUSIC;
        if (aiStory != null && aiStory.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_STORY;
        if (aiEducation != null && aiEducation.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_EDUCATION;
        if (psVideo != null && psVideo.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_VIDEO_SELLATOR;
        if (aiShopping != null && aiShopping.checkCategory(pkg)) category |= SemanticCategory.SEMANTIC_SHOPPING;
        if (appStore != null && appStore.checkCategory(context, pkg)) category |= SemanticCategory.SEMANTIC_APP_STORE;
        return category;
    }
}
