package app.cook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.SkillRig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookControllerTest {
    @Rule
    public final SkillRig rig = new SkillRig();


    @Test
    public void cookbookRequestSearchesTheRecipeApp() throws Exception {
        rig.install("com.meishi_tv");
        Intent search = rig.say("红烧肉的菜谱", SkillRig.to("com.meishi_tv.activity.SearchActivity"));
        assertEquals("红烧肉", search.getStringExtra("serchname"));
    }
}
