/*
 * Turns Chinese voice phrases into broadcasts to the map package named in each intent, each
 * carrying a KEY_TYPE code and extras. dispatchVoiceCommand first strips filler words, then tests
 * phrase patterns in a fixed order where the first match wins, and any text left unmatched becomes
 * a keyword search. Search results arrive later through updatePoiResult as a JSON array stored by
 * position in poiResults. selectPoiIndex records a 1-based choice in choiceIndex, and
 * startPoiNavigation combines the two to send the chosen destination. The usual order is search,
 * then updatePoiResult, then an optional choice, then start navigation.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodeAutoMapNavigation extends NavigationEngine {
    private Context context;
    /**
     * Maps a zero-based result position (Integer) to its PoiInfo; cleared and refilled by each
     * updatePoiResult call.
     */
    private volatile HashMap poiResults;
    /**
     * 1-based choice from selectPoiIndex; reset to 1 by every new search, so the first result is
     * used by default.
     */
    private int choiceIndex;
    private String lastKeyword;
    private String logTag = "GaodeAutoMapNavigation";

    public GaodeAutoMapNavigation(Context context) {
        this.context = context;
        resetState();
    }

    /**
     * Sends KEY_TYPE 10021; dispatch reaches this when the text has an exit, stop or end word
     * together with a word naming the app.
     */
    private void exitApp() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10021);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * EXTRA_IS_SHOW is 1 when the text contains 退出 (exit) and 0 otherwise; for example 退出全览 gives
     * 1 and 查看全览 gives 0.
     */
    private void showRouteOverview(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            return;
        }

        int type = inputText.contains("退出") ? 1 : 0;
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10006);
        intent.putExtra("EXTRA_IS_SHOW", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * Called only from the constructor; poiResults is created here, so it is never null
     * afterwards.
     */
    private void resetState() {
        this.lastKeyword = null;
        this.poiResults = new HashMap();
        this.choiceIndex = 1;
    }

    private void stopNavigation() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10010);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * Picks a view family (type) and a direction (opera) from keywords; if either stays negative,
     * nothing is sent and false lets dispatch fall through to a search.
     */
    private boolean adjustMapView(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            return false;
        }

        int opera = -1;
        int type;
        if (inputText.contains("路况")) {
            type = 0;
            // Any 开 (open) selects 0, so 打开路况 gives 0 and 关闭路况 gives 1.
            if (inputText.contains("开")) {
                opera = 0;
            } else {
                opera = 1;
            }
        } else if (inputText.contains("地图") && (inputText.contains("缩小") || inputText.contains("放大"))) {
            // 小 is tested before 大, so 地图缩小 gives 1 and 地图放大 gives 0.
            type = 1;
            if (inputText.contains("小")) {
                opera = 1;
            } else if (inputText.contains("大")) {
                opera = 0;
            }
        } else if (inputText.contains("2d") || inputText.contains("3d") || inputText.contains("车头")) {
            type = 2;
            if (inputText.contains("车头") && (inputText.contains("上") || inputText.contains("前"))) {
                opera = 0;
            } else if (inputText.contains("北") && (inputText.contains("上") || inputText.contains("前"))) {
                opera = 1;
            }
        } else {
            type = -1;
        }

        if (opera < 0 || type < 0) {
            return false;
        }

        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10027);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_OPERA", opera);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Tests the most specific combinations first, so the first match wins. Example: 躲避拥堵不走高速 fails
     * the first two checks for lack of 收费 and matches the third, giving 6. 躲避收费 alone matches
     * nothing, because 避免收费 must appear as exact text, and it returns false. inputText must not be
     * null.
     */
    private boolean setRoutePreference(String inputText) {
        int preference = 0;
        if (inputText.contains("不走高速") && inputText.contains("收费") && inputText.contains("拥堵") && (inputText.contains("躲避") || inputText.contains("避免"))) {
            preference = 8;
        } else if (inputText.contains("收费") && (inputText.contains("躲避") || inputText.contains("避免")) && inputText.contains("不走高速")) {
            preference = 5;
        } else if (inputText.contains("拥堵") && (inputText.contains("躲避") || inputText.contains("避免")) && inputText.contains("不走高速")) {
            preference = 6;
        } else if (inputText.contains("拥堵") && (inputText.contains("躲避") || inputText.contains("避免")) && inputText.contains("高速优先")) {
            preference = 24;
        } else if (inputText.contains("收费") && inputText.contains("拥堵") && (inputText.contains("躲避") || inputText.contains("避免"))) {
            preference = 7;
        } else if (inputText.contains("高速优先")) {
            preference = 20;
        } else if (inputText.contains("避免收费")) {
            preference = 1;
        } else if (inputText.contains("不走高速")) {
            preference = 3;
        } else if (inputText.contains("躲避拥堵")) {
            preference = 4;
        }

        if (preference == 0) {
            return false;
        }

        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10005);
        intent.putExtra("NAVI_ROUTE_PREFER", preference);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Speaks a prompt to set a destination when no results have arrived yet.
     */
    private void startPoiNavigation() {
        if (this.poiResults.size() < 1) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "导航失败,请您设置目的地");
            return;
        }

        // Converts the 1-based choice to a key and clamps it to [0, largest key]. For example,
        // choice 5 with 3 results gives 2, and choice 0 gives 0.
        int i = this.choiceIndex - 1;
        int maxKey = 0;
        for (Object key : this.poiResults.keySet()) {
            maxKey = Math.max(maxKey, (Integer) key);
        }
        int labelIndex = Math.min(i, maxKey);
        labelIndex = Math.max(labelIndex, 0);
        MyLog.d(this.logTag, "got poiIndex,"+labelIndex);
        PoiInfo info = (PoiInfo) this.poiResults.get(labelIndex);
        // A key in range can still be missing when updatePoiResult skipped a malformed element,
        // which leads to the same spoken prompt.
        if (info == null) {
            SpeechUtils.sendAudioTextToSynthesizerService(this.context, "导航失败,请您设置目的地");
            return;
        }
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10007);
        intent.putExtra("EXTRA_D_POI_ID", info.poiId);
        intent.putExtra("EXTRA_DNAM", info.name);
        intent.putExtra("EXTRA_DLON", info.longitude);
        intent.putExtra("EXTRA_DLAT", info.latitude);
        intent.putExtra("ENTRY_LON", info.entryLongitude);
        intent.putExtra("ENTRY_LAT", info.entryLatitude);
        // EXTRA_DEV and EXTRA_M are sent with fixed values on every request.
        intent.putExtra("EXTRA_DEV", 0);
        intent.putExtra("EXTRA_M", -1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * Returns false only for empty text or a null context; every other path returns true,
     * including unmatched text, which becomes a search, and exceptions, which play an
     * unknown-command audio.
     */
    private boolean dispatchVoiceCommand(Context context, String sourcePackage, String inputText) {
        if (TextUtils.isEmpty(inputText) || context == null) {
            return false;
        }
        boolean isSearch = false;
        boolean isNearby = false;
        // Checked on the raw text, before any filler words are removed.
        if (inputText.contains("打开") && (inputText.contains("地图") || inputText.contains("导航"))) {
            launchApp();
            return true;
        }
        if (inputText.contains("附近") || inputText.contains("周边")) {
            isNearby = true;
            // Longer forms are removed before the bare words, so that 的 is not left at the start
            // of the keyword.
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "附近的");
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "周边的");
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "附近");
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "周边");
        }

        // The search flag needs 我要 together with 查询 or 找; only the exact phrase 我要找 is removed
        // here, and other fillers are removed below.
        if (inputText.contains("我要") && (inputText.contains("查询") || inputText.contains("找"))) {
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "我要找");
            isSearch = true;
        }

        inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "我要");
        inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "我想");
        // For traffic phrases 打开 is kept, so that its 开 is still present when adjustMapView reads
        // the text.
        if (!inputText.contains("路况")) {
            inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "打开");
        }
        inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "搜索");
        inputText = WordsUtils.deleteSpecialWordAndBefore(inputText, "查询");

        try {
            // Paging and scrolling are tested before everything else, so these phrases are never
            // treated as searches.
            if (inputText.contains("下一页")) {
                nextPage();
                return true;
            }
            if (inputText.contains("上一页")) {
                previousPage();
                return true;
            }

            // Each of these two escaped phrases is matched as a fixed string.
            if (inputText.contains("\u4e0b\u7ffb\u5c5b")) {
                scrollScreenDown();
                return true;
            }
            if (inputText.contains("\u4e0a\u7ffb\u5c5b")) {
                scrollScreenUp();
                return true;
            }

            // Ordinals such as 第三个, or short text like 第三, select a result. This runs before the
            // nearby and search branches, so 附近的第二个 selects rather than searches. When no number
            // is found, an unknown-command audio is played.
            if (inputText.contains("第") && (inputText.contains("个") || inputText.length() <= 3)) {
                String numberText = BaseUtils.getChineseNumberString(inputText);
                if (!TextUtils.isEmpty(numberText)) {
                    int searchIndex = BaseUtils.chineseToNumber(numberText);
                    selectPoiIndex(searchIndex);
                    return true;
                }
                SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
                return true;
            }

            if (isNearby) {
                searchNearby(inputText);
                return true;
            }

            if (isSearch) {
                searchPoi(inputText);
                return true;
            }

            if (inputText.contains("预览") || inputText.contains("全览")) {
                showRouteOverview(inputText);
                return true;
            }

            if (inputText.contains("切换") && (inputText.contains("主路") || inputText.contains("辅路"))) {
                switchMainAuxRoad(inputText);
                return true;
            }

            // Tested before stopNavigation, so text naming both navigation and the app exits the
            // app.
            if ((inputText.contains("退出") || inputText.contains("停止") || inputText.contains("结束")) && (inputText.contains("软件") || inputText.contains("高德"))) {
                exitApp();
                return true;
            }

            if (inputText.contains("导航") && (inputText.contains("退出") || inputText.contains("停止") || inputText.contains("结束"))) {
                stopNavigation();
                return true;
            }

            // Exact equality applies after stripping, so 我要导航 reduces to 导航 and starts navigation.
            if (inputText.contains("开始导航") || inputText.equals("导航") || inputText.equals("开始")) {
                startPoiNavigation();
                return true;
            }

            if (inputText.contains("规划路线")) {
                startPoiNavigation();
                return true;
            }

            if (setRoutePreference(inputText)) {
                return true;
            }

            if (adjustMapView(inputText)) {
                return true;
            }

            // Any remaining text is searched as a keyword, so dispatch never reports an unhandled
            // phrase.
            searchPoi(inputText);
            return true;
        } catch (Exception e) {
            SpeechUtils.sendAudioFileToSynthesizerService(this.context, "asr.audio.play.unknown");
            return true;
        }
    }

    /**
     * KEY_TYPE 12201 is shared by paging, scrolling and choice; the extra key tells them apart,
     * and EXTRA_PAGE_TURNING is 1 here and 0 in previousPage.
     */
    private void nextPage() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12201);
        intent.putExtra("EXTRA_PAGE_TURNING", 1);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    private void previousPage() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12201);
        intent.putExtra("EXTRA_PAGE_TURNING", 0);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    private void switchMainAuxRoad(String inputText) {
        if (TextUtils.isEmpty(inputText)) {
            return;
        }
        // 1 only when 辅路 appears without 主路; for example 切换到辅路 gives 1, and text naming both roads
        // gives 0.
        int type = !inputText.contains("主路") && inputText.contains("辅路") ? 1 : 0;
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12013);
        intent.putExtra("EXTRA_TYPE", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * EXTRA_SCREEN_TURNING is 1 here and 0 in scrollScreenUp.
     */
    private void scrollScreenDown() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12201);
        intent.putExtra("EXTRA_SCREEN_TURNING", 1);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    private void scrollScreenUp() {
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12201);
        intent.putExtra("EXTRA_SCREEN_TURNING", 0);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * Differs from searchPoi only in KEY_TYPE: 10037 here and 10036 there.
     */
    private void searchNearby(String keyword) {
        this.lastKeyword = keyword;
        this.choiceIndex = 1;
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10037);
        intent.putExtra("KEYWORDS", keyword);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    private void searchPoi(String keyword) {
        this.lastKeyword = keyword;
        this.choiceIndex = 1;
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10036);
        intent.putExtra("KEYWORDS", keyword);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    /**
     * choiceIndex keeps the raw value, while the broadcast gets a zero-based index clamped at 0.
     * For example, 3 sends 2, and 0 or a negative value sends 0.
     */
    private void selectPoiIndex(int index) {
        this.choiceIndex = index;
        Intent intent = new Intent();
        intent.setPackage("com.autonavi.amapauto");
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12201);
        intent.putExtra("EXTRA_CHOICE", Math.max(index, 1) - 1);
        intent.putExtra("SOURCE_APP", "aimap");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean handleVoiceCommand(String callerPackage, String inputText) {
        return dispatchVoiceCommand(this.context, callerPackage, inputText);
    }

    @Override
    public boolean requiresLaunch() {
        return true;
    }

    @Override
    public void launchApp() {
        // Any exception from the launch-intent lookup or the start is printed, and the method
        // falls through to the spoken not-found notice, as it does when the package is not
        // installed.
        try {
            if (BaseUtils.checkPackageInstalled(context, "com.autonavi.amapauto")) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.autonavi.amapauto");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.d(this.logTag, "open shopping app fail, no shopping app installed!");
        }
        SpeechUtils.sendAudioTextToSynthesizerService(context, "抱歉,未找到语音地图服务");
    }

    @Override
    public void updatePoiResult(String poiInfo) {
        MyLog.d(this.logTag, "updatePoiResult");
        try {
            this.poiResults.clear();
            JSONArray array = new JSONArray(poiInfo);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    PoiInfo info = new PoiInfo();
                    info.poiId = obj.getString("poiid");
                    info.name = obj.getString("name");
                    info.address = obj.getString("address");
                    info.latitude = obj.getDouble("latitude");
                    info.longitude = obj.getDouble("longitude");
                    info.entryLatitude = obj.getDouble("entry_latitude");
                    info.entryLongitude = obj.getDouble("entry_longitude");
                    this.poiResults.put(i, info);
                    MyLog.d(this.logTag, "poi name:" + info.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
