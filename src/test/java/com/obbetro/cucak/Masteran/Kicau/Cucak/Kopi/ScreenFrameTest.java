/*
 * Checks the application object and the frame each screen starts in: the toolbar title with no up
 * button, the music controls on the toolbar's colour with a white tint, the empty hidden ad
 * container, and header artwork kept at its 160:90 ratio. A second test recolours the toolbar
 * between create and start to show that the controls read the laid-out colour. The last two tests
 * build AspectRatioImageView directly through image() and measure it through measure(), covering
 * each adjust mode with padding and the caps taken from an ancestor found by id. Only the screen
 * tests use an AppHost, which tearDown closes.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Application start, the screen frame and its colours, the header artwork, the preferences fragment. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFrameTest {
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /**
     * Assumes a ColorDrawable background; any other kind throws ClassCastException and fails the
     * test.
     */
    private static int colorOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void eachScreenStartsInTheAppFrame() throws Exception {
        host = new AppHost();
        assertTrue(host.app instanceof AndromoApplication);
        assertSame(host.app, AndromoApplication.getAppContext());
        assertTrue(com.flurry.android.a.started);
        assertSame(host.app, com.flurry.android.a.context);
        int[] titles = {R.string.Audio281588_activity_title, R.string.Audio281596_activity_title};
        Class<?>[] screens = {Audio281588.class, Audio281596.class};
        // titles and screens are parallel arrays: index i pairs a screen with the title its
        // toolbar must show.
        for (int i = 0; i < screens.length; i++) {
            // The array is typed Class<?>, so the cast to the type launch takes is unchecked and
            // the warning suppressed.
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = host.launch((Class<? extends AppCompatActivity>) screens[i]);
            Toolbar toolbar = (Toolbar) host.view("toolbar");
            ActionBar bar = screen.getSupportActionBar();
            assertEquals(host.app.getString(titles[i]), String.valueOf(toolbar.getTitle()));
            // Masking with DISPLAY_HOME_AS_UP and expecting 0 means the up arrow is not enabled.
            assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // the controls are inflated into the stub, on the toolbar's colour, tinted with the toolbar theme's icon colour
            View controls = host.view("music_controls");
            assertTrue(controls instanceof ViewGroup);
            assertEquals(colorOf(toolbar), colorOf(controls));
            // PorterDuffColorFilter is compared with equals, so a new opaque-white SRC_IN filter
            // matches the one set on the buttons.
            PorterDuffColorFilter tint = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            assertEquals(tint, ((ImageView) host.view("play")).getColorFilter());
            assertEquals(tint, ((ImageView) host.view("next")).getColorFilter());
            View ads = host.view("contentAdLayout");
            assertEquals(0, ((ViewGroup) ads).getChildCount());
            assertEquals(View.GONE, ads.getVisibility());
            // the 160x90 artwork spans the width at its aspect ratio
            View art = host.view("playlist_artwork");
            assertTrue(art.getWidth() > 0);
            // Height is width times 90/160, rounded; a 320-pixel width gives 180.
            assertEquals(Math.round(art.getWidth() * 90 / 160f), art.getHeight());
        }
        // Added without a container, so the fragment is attached but has no view; commitNow runs
        // the transaction at once so isAdded holds on the next line.
        AndromoPreferencesFragment preferences = new AndromoPreferencesFragment();
        ((AppCompatActivity) host.activity).getSupportFragmentManager().beginTransaction().add(preferences, "prefs").commitNow();
        assertTrue(preferences.isAdded());
        assertNull(preferences.getView());
    }

    /** The controls take the colour of the laid-out toolbar (onToolbarSwatchReady), not only the theme's. */
    @Test
    public void controlsTakeTheToolbarColour() throws Exception {
        host = new AppHost();
        for (Class<? extends Activity> cls : new Class[] {Audio281588.class, Audio281596.class}) {
            // Only create() runs here, which leaves a point before start where the toolbar can be
            // given a colour the theme does not set.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).create();
            Activity screen = controller.get();
            screen.findViewById(R.id.toolbar).setBackgroundColor(0xFF00AA00);
            controller.start().postCreate(null).resume().visible();
            // The controls carry the colour set by hand, so it was read from the toolbar after
            // layout and not from the theme.
            assertEquals(0xFF00AA00, colorOf(screen.findViewById(R.id.music_controls)));
            // Each screen is destroyed before the loop builds the next one.
            controller.pause().stop().destroy();
        }
    }

    // ---- AspectRatioImageView measuring (drawable 160x90) ----

    private static AspectRatioImageView image(String adjust, String widthRatio, String heightRatio, boolean parentId) {
        // adjust is set every time; the ratios and parentId are added only when given, and
        // parentId names the recycler id that the ancestor tests reuse.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        if (parentId) attrs.addAttribute(R.attr.parentId, "@id/recycler");
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageResource(R.drawable.playlist_artwork);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        // Returns the measured size as "WxH" so one assertion checks both sides.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void eachAdjustModeKeepsTheAspectRatioInsideThePadding() {
        AspectRatioImageView width = image("width", null, null, false);
        width.setPadding(10, 5, 10, 5);
        // width mode: 340 minus 20 of horizontal padding leaves 320, times 90/160 gives 180, plus
        // 10 of vertical padding gives 190.
        assertEquals("340x190", measure(width, 340, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        AspectRatioImageView height = image("height", null, null, false);
        height.setPadding(10, 5, 10, 5);
        // height mode: 100 minus 10 leaves 90, times 160/90 gives 160, plus 20 gives 180.
        assertEquals("180x100", measure(height, 0, MeasureSpec.UNSPECIFIED, 100, MeasureSpec.EXACTLY));
        AspectRatioImageView both = image("both", null, null, false);
        both.setPadding(10, 10, 10, 10);
        // both mode, width binding: 320 inside gives 180 inside, which fits under 380, so the
        // result is 340x200.
        assertEquals("340x200", measure(both, 340, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // Here the height binds: 110 minus 20 leaves 90, giving 160 inside, so 180x110.
        assertEquals("180x110", measure(both, 400, MeasureSpec.AT_MOST, 110, MeasureSpec.AT_MOST));
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        // ancestor with the id, 400x300 by its layout params, one level above the image's parent
        AspectRatioImageView capped = image("both", null, "0.5", true);
        FrameLayout ancestor = new FrameLayout(capped.getContext());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(capped.getContext());
        ancestor.addView(parent);
        parent.addView(capped);
        // heightRatio 0.5 of the ancestor's 300 caps the height at 150; 150 times 160/90 is about
        // 266.7, rounded to 267.
        assertEquals("267x150", measure(capped, 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // ratios of 1 set no cap
        AspectRatioImageView uncapped = image("both", null, null, true);
        parent.removeAllViews();
        parent.addView(uncapped);
        // With no cap the 400 width gives 225, which fits under 400.
        assertEquals("400x225", measure(uncapped, 400, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST));
        // with match_parent params the ancestor's measured size is the base; unmeasured (0) sets no cap
        AspectRatioImageView measured = image("width", "0.5", null, true);
        FrameLayout box = new FrameLayout(capped.getContext());
        box.setId(R.id.recycler);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(measured);
        // The box has not been measured, so its width reads 0 and 320 gives 180.
        assertEquals("320x180", measure(measured, 320, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        box.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        // Once the box measures 320 wide, widthRatio 0.5 caps the width used for the ratio at 160,
        // giving 90 high, while the EXACTLY spec keeps the measured width at 320.
        assertEquals("320x90", measure(measured, 320, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
    }
}
