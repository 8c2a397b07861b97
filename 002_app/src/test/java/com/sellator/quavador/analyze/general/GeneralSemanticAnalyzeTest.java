package com.sellator.quavador.analyze.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellator.quavador.analyze.corporate.CorporateBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The categories come from the semantic package (assets semantic.data, unpacked into the cache dir). */
@RunWith(RobolectricTestRunner.class)
public class GeneralSemanticAnalyzeTest {
    private GeneralSemanticAnalyze analyze;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("semantic.data"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), e.getName()))) {
                    zip.transferTo(out);
                }
            }
        }
        Field instance = GeneralSemanticAnalyze.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        analyze = GeneralSemanticAnalyze.getInstance(context);
    }

    @Test
    public void keywordsOfThePackageGiveTheirCategories() {
        analyze.parseAsrText(null, "今天天气怎么样");
        assertEquals(SemanticCategory.SEMANTIC_WEATHER, analyze.getAsrSemanticInfo().getAsrCategory());
        assertEquals(Long.valueOf(SemanticCategory.SEMANTIC_WEATHER), analyze.getAsrSemanticInfo().getKeywordMap().get("天气"));

        analyze.parseAsrText(null, "买两张电影票");
        assertEquals(SemanticCategory.SEMANTIC_VIDEO | SemanticCategory.SEMANTIC_TICKET, analyze.getAsrSemanticInfo().getAsrCategory());

        analyze.parseAsrText(null, "我要看西游记");
        assertEquals(SemanticCategory.SEMANTIC_VIDEO, analyze.getAsrSemanticInfo().getAsrCategory());

        analyze.parseAsrText(null, "嗯嗯");
        assertEquals(0, analyze.getAsrSemanticInfo().getAsrCategory());
        assertTrue(analyze.getAsrSemanticInfo().getKeywordMap().isEmpty());
    }

    @Test
    public void corporateKeywordsGiveTheCorporateCategory() {
        analyze.setCorporate(new CorporateBase() {
            @Override
            public ArrayList<String> getKeywordList() {
                return new ArrayList<>(Arrays.asList("会议室"));
            }
        });
        analyze.parseAsrText(null, "预订会议室");
        assertEquals(SemanticCategory.SEMANTIC_CORPORATE, analyze.getAsrSemanticInfo().getAsrCategory());
    }
}
