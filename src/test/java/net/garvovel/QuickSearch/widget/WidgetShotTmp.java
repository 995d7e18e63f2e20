package net.garvovel.QuickSearch.widget;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetShotTmp {
    static void save(View v, String f) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1,v.getWidth()), Math.max(1,v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("SHOT " + f + " " + v.getWidth() + "x" + v.getHeight());
    }
    @Test
    public void shot() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, new android.content.ComponentName(app, WidgetBroadcastReceiver.class));
        SearchWidgetUpdater.updateWidgets(app);
        View w = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(5);
        w.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        w.layout(0,0,1000,120);
        save(w, "/tmp/widget.png");
        Activity a = Robolectric.buildActivity(WidgetDialogActivity.class, new Intent(app, WidgetDialogActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        ShadowLooper.idleMainLooper();
        save(a.getWindow().getDecorView(), "/tmp/widget-activity.png");
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        save(d.getWindow().getDecorView(), "/tmp/widget-dialog.png");
        System.out.println("ACTIVITY floating=" + a.getWindow().isFloating() + " attrs=" + a.getWindow().getAttributes());
    }
}
