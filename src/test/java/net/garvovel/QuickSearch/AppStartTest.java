/*
 * Finds the app's launcher activity from the manifest and builds it under Robolectric with native
 * graphics on a 360x640 dp screen. The test checks that the search field, a list of more than one
 * engine and the ad banner are visible. It then prints each shown text or hint and saves the drawn
 * window as a PNG. find and printTexts are depth-first walks over the view tree.
 */
package net.garvovel.QuickSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.appbrain.AppBrainBanner;

import net.garvovel.QuickSearch.ui.CustomAutoCompleteTextView;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER activity, after QSApplication),
 * prints the texts on its screen and saves a picture of the window to target/launcher-screen.png.
 * This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Test
    public void launcherShowsSearchFieldAndEngineList() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity of this package may answer MAIN/LAUNCHER.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcherClass = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup drives the activity through create, start and resume until visible, so layout has
        // run before the checks.
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Runs the main-thread work posted during start-up, up to one second of looper time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();

        CustomAutoCompleteTextView field = find(root, CustomAutoCompleteTextView.class);
        RecyclerView engines = find(root, RecyclerView.class);
        assertTrue(field != null && field.isShown());
        assertTrue(engines != null && engines.isShown() && engines.getAdapter().getItemCount() > 1);
        // A missing banner makes find return null, so this line fails with an exception rather
        // than an assertion.
        assertTrue(find(root, AppBrainBanner.class).isShown());

        System.out.println("Screen of " + launcherClass.getName() + ":");
        printTexts(root);
        // The bitmap has the decor view's laid-out size, which is zero-sized unless setup and
        // layout ran.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher-screen.png");
        // Creates target if it does not exist, so saving works from a clean checkout.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The root counts too, and children are searched in order, so the first match in
        // depth-first order wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree from the printout.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A hint is printed only when the text is empty.
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [hint] " + text.getHint());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
