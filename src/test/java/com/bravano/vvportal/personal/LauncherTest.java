/*
 * Launcher tests in native graphics mode. start renders the root view into a 480 by 800 bitmap,
 * writes it as a PNG, prints every visible text and checks the header and switch state.
 * opensEachPageOfThePanel taps each panel button in turn. It finds the page by a tag equal to its
 * class's simple name, returns, and requires an empty back stack before the next button.
 */
package com.bravano.vvportal.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.microlib.MicroLibActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cn.touchv.aLKlFr.R;

/**
 * The start: the launcher with a logged-in user shows the header and the panel, and opens each page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends PortalTestBase {

    /**
     * The README's start command: prints the screen's texts and saves it to target/start.png.
     */
    @Test
    public void start() throws Exception {
        login("reader", "secret1");
        MicroLibActivity activity = launch();
        View root = activity.findViewById(R.id.ll_microlib_root);
        // Measured and laid out at exactly the bitmap's size, so the drawing fills the 480 by 800
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target directory does not exist,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen texts:" + texts);
        assertEquals("Lily", ((TextView) activity.findViewById(R.id.tv_header_nick_name)).getText().toString());
        assertEquals("Student: S20230001 Lily Chen", ((TextView) activity.findViewById(R.id.tv_header_student)).getText().toString());
        // The switch state starts true; ActivateTest expects it to be false after a code is used
        // up.
        assertTrue(activity.getSwitchState());
    }

    @Test
    public void opensEachPageOfThePanel() throws Exception {
        login("reader", "secret1");
        MicroLibActivity activity = launch();
        // The two arrays are parallel, so buttons[i] must open pages[i]. Reordering one without
        // the other breaks the lookup by tag.
        int[] buttons = {R.id.btn_panel_edit_info, R.id.btn_panel_message, R.id.btn_panel_purchase,
                R.id.btn_panel_service, R.id.btn_panel_activate, R.id.btn_panel_setting};
        Class<?>[] pages = {EditInfoFragment.class, MessageFragment.class, PurchaseFragment.class,
                ServiceFragment.class, ActivateFragment.class, SettingFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            tap(activity, buttons[i]);
            Fragment page = activity.getSupportFragmentManager().findFragmentByTag(pages[i].getSimpleName());
            assertNotNull(pages[i].getSimpleName(), page);
            assertNotNull(page.getView());
            // Returning and then idling must pop the page. The zero back stack count means each
            // page is opened from a clean stack.
            activity.onReturn();
            idle();
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    /**
     * Walks depth-first and skips any view that is not VISIBLE along with its whole subtree, so
     * the texts of a GONE container never appear. Each non-empty TextView, including subclasses
     * such as Button, adds its text on its own indented line.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
