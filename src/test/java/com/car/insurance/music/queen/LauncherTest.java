/*
 * Opens the launcher activity and checks that its list shows the screens by title and starts the
 * screen behind a tapped row. Also checks that Glide's manifest parsing finds the app's single
 * module.
 */
package com.car.insurance.music.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is reached as the first child of the content frame, so the launcher must set it
        // as its whole content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(16, list.getCount());
        assertEquals(launcher.getString(R.string.Audio488909_activity_title), list.getItemAtPosition(1));

        // Robolectric records a started intent instead of launching it, so the next started
        // activity is the one the tap opened.
        list.performItemClick(null, 1, 1);
        Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.car.insurance.music.queen.Audio488909", opened.getComponent().getClassName());
    }

    @Test
    public void glideFindsItsModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
