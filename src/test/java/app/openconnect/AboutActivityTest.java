/*
 * Opens MainActivity under Robolectric, taps its menu item and checks that the started intent
 * targets AboutActivity. It then builds AboutActivity from that intent, checks the version text
 * and the start of the about text, and checks that tapping Up finishes it.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutItemOpensAboutAndUpFinishesIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // menu.add with only a title gives the item id 0, which is the id this clicks.
        shadowOf(main).clickMenuItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version : 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().startsWith("Yalla Pro connects"));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
