package app.language;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageMapTest {
    @Test
    public void languageKeyAndCodeRoundTrip() {
        LanguageMap map = LanguageMap.getInstance();
        assertEquals(1737, map.getCode("asr.lang.en"));
        assertEquals("asr.lang.en", map.getKeyByCode(1737));
        assertEquals(LanguageMap.unknownCode, map.getCode("asr.lang.klingon"));
        assertEquals("asr.lang.default", map.getKeyByCode(-1));
    }
}
