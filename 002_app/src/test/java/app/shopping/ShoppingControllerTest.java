package app.shopping;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoppingControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void shoppingSearchGoesToTheTvShopOrTheWebShop() throws Exception {
        rig.install("com.sellator.tvshop");
        Intent shop = rig.say("购物搜索电饭煲", SkillRig.to("com.sellator.tvshop.services.VoiceService"));
        assertEquals("电饭煲", shop.getStringExtra("TVSHOP_KEYWORD"));

        Intent web = rig.say("京东搜索电饭煲", it -> Intent.ACTION_VIEW.equals(it.getAction()));
        assertEquals(true, web.getDataString().contains("jd"));
    }
}
