package education;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sellator.quavador.authorize.AuthorizeController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;
import com.sellator.quavador.utils.WordsUtils;

public class EducationCommand extends EducationApp {
    private String logTag = "JxwEducation";

    /**
     * Kept exactly as passed to the constructor; stop(), announceInstallStatus() and handleText
     * all use it without a null check, so it must not be null.
     */
    private Context appContext;

    public EducationCommand(Context context) {
        appContext = context;
    }

    private String commandText = null;

    /**
     * Maps a spoken command to "package,class[,startArgs]", or "" when nothing matches.
     */
    private String resolveTarget(String text) {
        // onlineTeachBookId and onlineTeachClass begin and end with a comma, so appending args
        // gives exactly three comma-separated fields. onlineTeachCls has no commas and is used
        // when there are no args.
        final String onlineTeach = "com.jxw.online_study";
        final String onlineTeachCls = "com.jxw.online_study.activity.BookCaseWrapperActivity";
        final String onlineTeachBookId = ",com.jxw.online_study.activity.BookStudyActivity,";
        final String onlineTeachClass = ",com.jxw.online_study.activity.BookCaseWrapperActivity,";

        // Empty or null text returns null, not ""; dispatchCommand tests the result with
        // TextUtils.isEmpty, so both mean no match.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        // Branches are tried top to bottom and the first keyword found wins, so text holding two
        // keywords goes to the earlier branch.
        if (text.contains("同步点读") || text.contains("同步学习")) {

            // Junior and senior high are folded into "中学", so one set of 中学 checks covers both.
            // For example, "同步学习初中数学" becomes "同步学习中学数学" and returns the bookcase with args
            // "d:/同步学习/数学|e:JWLB|g:中学".
            text = WordsUtils.replaceSpecialWord(text, "初中", "中学");
            text = WordsUtils.replaceSpecialWord(text, "高中", "中学");

            // In each subject pair, 小学 is tested before 中学, so text containing both grade words
            // gets the 小学 entry.
            if (text.contains("小学") && text.contains("语文")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/语文|e:JWLB|g:小学";
            } else if (text.contains("小学") && text.contains("数学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/数学|e:JWLB|g:小学";
            } else if (text.contains("小学") && text.contains("英语")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/英语|e:JWLB|g:小学";
            } else if (text.contains("中学") && text.contains("语文")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/语文|e:JWLB|g:中学";
            } else if (text.contains("中学") && text.contains("数学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/数学|e:JWLB|g:中学";
            } else if (text.contains("中学") && text.contains("英语")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/英语|e:JWLB|g:中学";
            } else if (text.contains("小学")) {
                return onlineTeach + onlineTeachClass + "e:JWLB|g:小学";
            } else if (text.contains("中学")) {
                return onlineTeach + onlineTeachClass + "e:JWLB|g:中学";
            }
            return onlineTeach + "," + onlineTeachCls;

        } else if (text.contains("同步辅导")) {

            text = WordsUtils.replaceSpecialWord(text, "初中", "中学");
            text = WordsUtils.replaceSpecialWord(text, "高中", "中学");

            if (text.contains("小学") && text.contains("语文")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/语文|e:JWFD|g:小学";
            } else if (text.contains("小学") && text.contains("数学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/数学|e:JWFD|g:小学";
            } else if (text.contains("小学") && text.contains("英语")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/英语|e:JWFD|g:小学";
            } else if (text.contains("中学") && text.contains("语文")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/语文|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("数学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/数学|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("英语")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/英语|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("物理")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/物理|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("化学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/化学|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("生物")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/生物|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("历史")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/历史|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("政治")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/政治|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("地理")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/地理|e:JWFD|g:中学";
            } else if (text.contains("中学") && text.contains("科学")) {

                return onlineTeach + onlineTeachClass + "d:/同步学习/科学|e:JWFD|g:中学";
            } else if (text.contains("小学")) {
                return onlineTeach + onlineTeachClass + "e:JWFD|g:小学";
            } else if (text.contains("中学")) {
                return onlineTeach + onlineTeachClass + "e:JWFD|g:中学";
            }
            return onlineTeach + "," + onlineTeachCls;

        } else if (text.contains("同步书苑")) {
            // Plain app launches give two fields, so no StartArgs extra is sent.
            return  "com.jxw.jxwbook,com.jxw.jxwbook.MainActivity";
        } else if (text.contains("汉字学习")) {
            return "com.jxw.characterlearning,com.jxw.characterlearning.MainActivity";
        } else if (text.contains("下载中心")) {
            return "com.jxw.mskt.video,com.jxw.mskt.video.MainActivity";
        } else if (text.contains("国际音标")) {
            return "com.jxw.englishsoundmark,com.jxw.englishsoundmark.Activity.MainActivity";
        } else if (text.contains("字母学习")) {
            return "com.jxw.letterstudynew,com.jxw.letterstudynew.MainActivity";
        } else if (text.contains("算数口诀")) {
            return "com.example.arithmeticformula,com.example.arithmeticformula.MainActivity";
        } else if (text.contains("认识数字")) {
            return "com.jxw.studydigital,com.jxw.studydigital.StuDydigitalActivity";
        } else if (text.contains("阿凡题搜题")) {
            return "com.lejent.zuoyeshenqi.afanti,com.lejent.zuoyeshenqi.afanti.activity.FirstShowActivity";
        } else if (text.contains("笔顺规则")) {
            return "com.jxw.bishunguize,com.example.viewpageindicator.MainActivity";
        } else if (text.contains("偏旁部首")) {
            return "com.example.pianpangbushou,com.example.viewpageindicator.MainActivity";
        } else if (text.contains("笔画名称")) {
            return "com.jxw.bihuamingcheng,com.example.viewpageindicator.MainActivity";
        }else if (text.contains("拼音学习")) {
            return "com.jxw.learnchinesepinyin,com.jxw.learnchinesepinyin.activity.MainActivity";
        }else if (text.contains("成语词典")) {
            // Every dictionary entry opens the same activity; the dictionary name is the third
            // field and becomes StartArgs.
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,成语词典";
        } else if (text.contains("同反义词典")) {
            return  "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,同反义词典";
        } else if (text.contains("中小学英汉词典")) {
            return  "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,中小学英汉词典";
        } else if (text.contains("新华字典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,新华字典";
        } else if (text.contains("古汉语词典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,古汉语词典";
        } else if (text.contains("古诗文词典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,古诗文词典";
        } else if (text.contains("汉语词典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,汉语词典";
        } else if (text.contains("朗文双解")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,朗文双解";
        } else if (text.contains("汉英大词典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,汉英大词典";
        } else if (text.contains("英汉大词典")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,英汉大词典";
        }  else if (text.contains("朗文当代")) {
            return "com.jxw.vanhondictionary,com.jxw.vanhondictionary.MainActivity,朗文当代";
        } else if (text.contains("元素周期表")) {
            return "com.example.elementcycleapp,com.example.elementcycleapp.MainActivity";
        } else if (text.contains("公式大全")) {
            // Each fixed-content book opens BookStudyActivity with an f: path to a .JXW file as
            // its args.
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/公式大全.JXW";
        } else if (text.contains("使用指南")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/使用指南.JXW";
        } else if (text.contains("中学词汇")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/中学词汇.JXW";
        } else if (text.contains("听力训练")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/听力训练.JXW";
        } else if (text.contains("英语阅读")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/英语阅读.JXW";
        } else if (text.contains("英语写作")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/英语写作.JXW";
        } else if (text.contains("口语交际")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/口语交际.JXW";
        } else if (text.contains("英语语法")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/英语语法.JXW";
        } else if (text.contains("英语词汇")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/英语词汇.JXW";
        } else if (text.contains("方程精解")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/方程精解.JXW";
        } else if (text.contains("几何定理")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/几何定理.JXW";
        } else if (text.contains("函数解析")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/函数解析.JXW";
        } else if (text.contains("数学公式")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/数学公式.JXW";
        } else if (text.contains("奥数训练")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/奥数训练.JXW";
        } else if (text.contains("应用题训练")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/应用题训练.JXW";
        } else if (text.contains("式与方程")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/式与方程.JXW";
        } else if (text.contains("数的运算")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/数的运算.JXW";
        } else if (text.contains("标点符号")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/标点符号.JXW";
        } else if (text.contains("修辞手法")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/修辞手法.JXW";
        } else if (text.contains("文言文")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/文言文.JXW";
        } else if (text.contains("现代文阅读")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/现代文阅读.JXW";
        } else if (text.contains("语文写作")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/语文写作.JXW";
        } else if (text.contains("阅读指导")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/阅读指导.JXW";
        } else if (text.contains("古诗词") && !text.contains("中学古诗词")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/古诗词.JXW";
        } else if (text.contains("基础词语")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/基础词语.JXW";
        } else if (text.contains("中华宝典")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/中华宝典.JXW";
        } else if (text.contains("备战中高考")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/备战中高考.JXW";
        } else if (text.contains("数学常考知识")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/数学常考知识.JXW";
        } else if (text.contains("数学易错题汇")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/数学易错题汇.JXW";
        } else if (text.contains("基础语音")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/中学基础语音.JXW";
        } else if (text.contains("中学古诗词")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/中学古诗词.JXW";
        } else if (text.contains("中学句子知识")) {
            return onlineTeach + onlineTeachBookId + "f:/ansystem/固化数据/中学句子知识.JXW";
        } else if (text.contains("小学名师课堂")) {
            // The grade-prefixed phrases come before the bare "名师课堂" and "收藏" checks; in the other
            // order they could never match. For example, "中学收藏" gives args "d:中学|t:收藏", while bare
            // "收藏" gives "d:|t:收藏" with an empty d: field.
            return
                pkgVolunm + "," + clsVolunmTVList + ",d:小学";
        } else if (text.contains("中学名师课堂")) {
            return
                    pkgVolunm + "," + clsVolunmTVList + ",d:中学";
        } else if (text.contains("名师课堂")) {
            return pkgVolunm + "," + clsVolunmTVList;
        } else if (text.contains("小学收藏")) {
            return
                    pkgVolunm + "," + clsVolunmTVList + ",d:小学|t:收藏";
        } else if (text.contains("中学收藏")) {
            return
                    pkgVolunm + "," + clsVolunmTVList + ",d:中学|t:收藏";
        } else if (text.contains("收藏")) {
            return
                    pkgVolunm + "," + clsVolunmTVList + ",d:|t:收藏";
        } else if (text.contains("口语评测")) {
            return
                    "com.jxw.singsound,com.jxw.singsound.ui.SplashActivity";
        } 

        // No keyword matched; the caller treats this like the null result.
        return "";
    }

    /**
     * Only speaks a reply to a download or install request; nothing is downloaded here. The
     * wording depends on whether the launcher package is present.
     */
    private void announceInstallStatus() {
            if (BaseUtils.checkPackageInstalled(appContext, "com.jxw.launcher")) {
                SpeechUtils.sendAudioTextToSynthesizerService(appContext,
                        "亲，该设备已安装智慧教育，不需要再次下载安装！");
            }else {
                SpeechUtils.sendAudioTextToSynthesizerService(appContext,
                        "抱歉,该设备未找到语音版教育软件");
            }
    }

    /**
     * Partial recognition results are ignored; only the final text passed to handleText is acted
     * on.
     */
    public void onPartialResult(String result) {

    }

    public void setCommandText(String command) {
        this.commandText = command;
    }

    /**
     * Always false, since the class plays nothing itself and only hands commands to other apps.
     */
    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Returns true in every case. When dispatch fails, the "unknown command" audio is played
     * instead, so the caller never sees false.
     */
    @Override
    public boolean handleText(String command) {
        boolean dispatched = dispatchCommand(appContext, command);
        if(dispatched)
            return true;

        SpeechUtils.sendAudioFileToSynthesizerService(appContext,
                "asr.audio.play.unknown");
        return true;
    }

    private boolean dispatchCommand(Context context, String command) {

        // Returns false here, which handleText turns into the unknown-command prompt.
        if (TextUtils.isEmpty(command) || context == null) {
            return false;
        }

        // This check runs before any stripping. A download or install word gives the spoken
        // status; otherwise stop() opens the launcher. Either way it returns true, because stop()
        // reports its own failures by speech.
        if (command.contains("智慧教育") || command.contains("教育软件") ) {
            if (command.contains("下载") || command.contains("安装")) {
                announceInstallStatus();
            } else {
                stop();
            }
            return true;
        } else{

            // Each three-character phrase is the start of a four-character one, so the longer
            // phrases are removed first.
            String educateCommand = WordsUtils.deleteSpecialWord(command, "我要学习");
            educateCommand = WordsUtils.deleteSpecialWord(educateCommand, "我想学习");
            educateCommand = WordsUtils.deleteSpecialWord(educateCommand, "我要学");
            educateCommand = WordsUtils.deleteSpecialWord(educateCommand, "我想学");

            // A bare "我要学习" leaves nothing behind, and is treated as a request to open the
            // launcher.
            if (TextUtils.isEmpty(educateCommand)) {
                stop();
                return true;
            }

            // The launcher package must be installed even though the targets are other packages.
            // Without it the result is false, and handleText plays the unknown prompt.
            if (BaseUtils.checkPackageInstalled(context, "com.jxw.launcher")) {
                try {
                    String target = resolveTarget(educateCommand);
                    if(TextUtils.isEmpty(target)){
                        return false;
                    }
                    // For example, "…vanhondictionary,…MainActivity,成语词典" splits into three parts
                    // with extra "成语词典". A fourth part is joined back onto extra with a comma, and
                    // any further parts are dropped. Fewer than two parts leave the package and
                    // class null, and startTargetActivity then returns false.
                    String targetParts[] = target.split(",");
                    String packageName = null;
                    String className = null;
                    String extra = null;
                    if(targetParts != null && targetParts.length >=2){
                        packageName = targetParts[0];
                        className = targetParts[1];
                        if(targetParts.length >= 3){
                            extra = targetParts[2];
                        }
                        if(targetParts.length >= 4){
                            extra = extra + "," +  targetParts[3];
                        }
                    }
                    return startTargetActivity(context, packageName, className, extra);

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }


        }

    }

    /**
     * Launches an explicit component. FLAG_ACTIVITY_NEW_TASK is needed when the context is not an
     * Activity, and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the new task out of the recent-apps
     * list. StartArgs is added only for a non-null extra. Any exception, such as
     * ActivityNotFoundException when the target is not installed, gives false; otherwise it
     * returns true once startActivity returns.
     */
    private boolean startTargetActivity(Context context, String packageName, String className, String extra) {
        if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            if(extra != null) {
                intent.putExtra("StartArgs", extra );
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The same package name that dispatchCommand and announceInstallStatus check as a literal.
     */
    private static final String pkgJxw = "com.jxw.launcher";

    private static final String pkgVolunm = "com.jxw.mskt.video";

    /**
     * The activity opened by the 名师课堂 and 收藏 commands inside pkgVolunm, which is also the "下载中心"
     * target package.
     */
    private static final String clsVolunmTVList = "com.jxw.mskt.filelist.activity.TVListActivity";
    @Override
    public void stop() {
        // getLaunchIntentForPackage gives null when the package has no launch activity; the catch
        // below handles any failure of the lookup or the launch.
        try {
            PackageManager manager = appContext.getPackageManager();
            Intent activity = manager.getLaunchIntentForPackage(pkgJxw);
            appContext.startActivity(activity);
        } catch (Exception e) {
            // Without the feature flag passed here, the device is told the voice-education feature
            // was not added. With it, the user is asked to update and an install from the URL is
            // started.
            if(!AuthorizeController.getInstance(appContext).checkFeatures(33554432L)) {
                SpeechUtils.sendAudioTextToSynthesizerService(appContext,
                        "抱歉,该设备未添加语音教育功能");
            }
            else {
                String pkgInstallUrl = "http://updates.example/apks/preinstall/com.edu.owlclass/update.xml";
                if(!TextUtils.isEmpty(pkgInstallUrl)) {
                    SpeechUtils.sendAudioTextToSynthesizerService(appContext, "抱歉，该设备未找到语音版智慧教育，请根据提示更新安装！");
                    SpeechUtils.startAppInstallByUrl(appContext, pkgInstallUrl);
                } else {
                    SpeechUtils.sendAudioTextToSynthesizerService(appContext, "抱歉,未找到语音教育软件.");
                }
                // Logged only in the branch where the feature flag is present.
                MyLog.d(logTag, "open owlclass fail, no app installed!");
            }
        }
    }


    // The app's package is fixed; category and package name from the controller are not needed.
    @Override
    public void setCategory(String category) {
    }

    @Override
    public void setPackageName(String packageName) {
    }
}
