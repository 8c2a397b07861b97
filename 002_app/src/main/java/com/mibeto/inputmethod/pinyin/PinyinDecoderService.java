package com.mibeto.inputmethod.pinyin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The pinyin decoder, in Java on pinyin4j: every GB2312 character is indexed under its toneless
 * syllables, the common (level 1) characters first. The typed letters are split into syllables,
 * longest first; each syllable is decoded to one character, fixed one by one from the left.
 * Candidate 0 is the whole sentence, the others the characters of the first unfixed syllable.
 */
public class PinyinDecoderService extends Service {
    private static HashMap<String, List<String>> index;

    static synchronized HashMap<String, List<String>> index() {
        if (index == null) {
            HashMap<String, LinkedHashSet<String>> map = new HashMap<>();
            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            format.setVCharType(HanyuPinyinVCharType.WITH_V);
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            Charset gb = Charset.forName("GB2312");
            for (int hi = 0xB0; hi <= 0xF7; hi++) {
                for (int lo = 0xA1; lo <= 0xFE; lo++) {
                    String ch = new String(new byte[]{(byte) hi, (byte) lo}, gb);
                    if (ch.length() != 1 || Character.UnicodeScript.of(ch.charAt(0)) != Character.UnicodeScript.HAN) {
                        continue;
                    }
                    try {
                        String[] pys = PinyinHelper.toHanyuPinyinStringArray(ch.charAt(0), format);
                        if (pys == null) {
                            continue;
                        }
                        for (String py : pys) {
                            map.computeIfAbsent(py, k -> new LinkedHashSet<>()).add(ch);
                        }
                    } catch (Exception e) {
                        // a character pinyin4j can't spell is left out
                    }
                }
            }
            index = new HashMap<>();
            for (String key : map.keySet()) {
                index.put(key, new ArrayList<>(map.get(key)));
            }
        }
        return index;
    }

    static class Decoder extends PinyinDecoder.Stub {
        private String pinyin = "";
        private final List<int[]> syllables = new ArrayList<>();
        private final List<String> fixed = new ArrayList<>();

        private List<String> chars(int syllable) {
            int[] s = syllables.get(syllable);
            List<String> list = index().get(pinyin.substring(s[0], s[1]));
            return list == null ? new ArrayList<String>() : list;
        }

        private void split() {
            syllables.clear();
            int i = 0;
            while (i < pinyin.length()) {
                if (pinyin.charAt(i) == '\'') {
                    i++;
                    continue;
                }
                int end = i + 1;
                for (int j = Math.min(pinyin.length(), i + 6); j > i; j--) {
                    if (index().containsKey(pinyin.substring(i, j))) {
                        end = j;
                        break;
                    }
                }
                syllables.add(new int[]{i, end});
                i = end;
            }
        }

        private int count() {
            if (syllables.isEmpty()) {
                return 0;
            }
            return fixed.size() < syllables.size() ? 1 + chars(fixed.size()).size() : 1;
        }

        private String sentence() {
            StringBuilder sb = new StringBuilder();
            for (String f : fixed) {
                sb.append(f);
            }
            for (int i = fixed.size(); i < syllables.size(); i++) {
                List<String> c = chars(i);
                int[] s = syllables.get(i);
                sb.append(c.isEmpty() ? pinyin.substring(s[0], s[1]) : c.get(0));
            }
            return sb.toString();
        }

        @Override
        public int search(byte[] buffer, int length) {
            pinyin = new String(buffer, 0, length, Charset.forName("US-ASCII"));
            fixed.clear();
            split();
            return count();
        }

        @Override
        public int deleteSearch(int pos, boolean isPosInSplid, boolean clearFixed) {
            if (!fixed.isEmpty()) {
                fixed.remove(fixed.size() - 1);
            }
            return count();
        }

        @Override
        public int choose(int index) {
            if (index == 0) {
                String all = sentence();
                fixed.clear();
                for (int i = 0; i < syllables.size(); i++) {
                    fixed.add(String.valueOf(all.charAt(i)));
                }
            } else if (fixed.size() < syllables.size() && index - 1 < chars(fixed.size()).size()) {
                fixed.add(chars(fixed.size()).get(index - 1));
            }
            return count();
        }

        @Override
        public void resetSearch() {
            pinyin = "";
            syllables.clear();
            fixed.clear();
        }

        @Override
        public String getChoice(int index) {
            List list = getChoiceList(index, 1, fixed.size());
            return list.isEmpty() ? "" : (String) list.get(0);
        }

        @Override
        public List getChoiceList(int start, int count, int fixedLength) {
            List<String> out = new ArrayList<>();
            int total = count();
            for (int i = start; i < start + count && i < total; i++) {
                out.add(i == 0 ? sentence() : chars(fixed.size()).get(i - 1));
            }
            return out;
        }

        @Override
        public int getFixedLength() {
            return fixed.size();
        }

        @Override
        public String getPinyinString(boolean decoded) {
            return pinyin;
        }

        @Override
        public int getPinyinStringLength(boolean decoded) {
            return pinyin.length();
        }

        @Override
        public int[] getSplitStarts() {
            int[] starts = new int[syllables.size() + 2];
            starts[0] = syllables.size();
            for (int i = 0; i < syllables.size(); i++) {
                starts[i + 1] = syllables.get(i)[0];
            }
            starts[syllables.size() + 1] = pinyin.length();
            return starts;
        }

        @Override
        public int getPredictCount(String history) {
            return 0;
        }

        @Override
        public List getPredictList(int start, int count) {
            return new ArrayList<String>();
        }
    }

    private final Decoder decoder = new Decoder();

    @Override
    public IBinder onBind(Intent intent) {
        return decoder;
    }
}
