/*
 * Drives the app's photo screens end to end under Robolectric with native graphics. Each test
 * opens a screen, either from the dashboard menu or directly with a "color_details" extra. It
 * feeds the screen a small generated photo by clicking the take-photo dialog's album button and
 * faking the pick result, then touches views and reads drawn pixels or saved bitmaps back. The
 * shared helpers build that photo pixel by pixel, map photo coordinates to view coordinates,
 * dispatch synthetic touches and grant the last requested permission. waitFor polls while stepping
 * the main looper 50 ms per check, and colours are compared per RGB channel within a tolerance
 * because scaling and blending shift them slightly.
 */
package com.evvotec.android.photo;

import static com.evvotec.android.AppTestSupport.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.evvotec.android.AppTestSupport;
import com.evvotec.android.R;
import com.evvotec.android.customviews.color.MyOwnColorView;
import com.evvotec.android.database.client.FandeckProvider;
import com.evvotec.android.dialogs.TakePhotoDialogFragment;
import com.evvotec.android.screens.activities.AllColorsActivity;
import com.evvotec.android.screens.activities.ColorReplaceActivity;
import com.evvotec.android.screens.activities.FavouritesPalettesActivity;
import com.evvotec.android.screens.activities.InfoDialogActivity;
import com.evvotec.android.screens.activities.PalleteColorListActivity;
import com.evvotec.android.screens.activities.SearchByFandeckActivity;
import com.evvotec.android.screens.fandeck.adapter.MyPagerAdapter;
import com.evvotec.android.database.client.ClientDBHelper;
import com.evvotec.android.screens.activities.SearchByColorActivity;
import com.evvotec.android.screens.activities.ShareDialogActivity;
import com.evvotec.android.screens.activities.ShareSocialMediaActivity;
import com.evvotec.android.screens.colorreplace.ColorReplaceFragment;
import com.evvotec.android.screens.colorreplace.ColorReplaceFragmentController;
import com.evvotec.android.screens.home.bean.ColorPicker;
import com.evvotec.android.screens.activities.DashboardActivity;
import com.evvotec.android.screens.activities.ImpressionsActivity;
import com.evvotec.android.screens.activities.InspirationPicturesActivity;
import com.evvotec.android.screens.activities.PaintActivity;
import com.evvotec.android.screens.activities.PinpointDominantActivity;
import com.evvotec.android.screens.common.BaseActivity;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.view.RecolourImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import stubs.host.AndroidHost;

/** The photo jobs, run from the menu on a small generated photo handed back as the gallery would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {

    /**
     * Size of the generated photo in pixels; photo(), every at(...) overload and the touch helpers
     * map against these, so probe points depend on them: x 30 is blue only while W/2 is 20, and y
     * H-1 (29) is chalk only while it is at least 2*H/3 (20).
     */
    static final int W = 40, H = 30;
    /**
     * A JUnit rule, so the backend support's setup and teardown wrap every test method of the
     * class.
     */
    @Rule
    public final AppTestSupport.Backend server = new AppTestSupport.Backend();

    /**
     * Covers the paint screen: three ways to pick the active colour, then fill, intensity,
     * sensitivity, erase, undo, the unsaved-changes prompt and sharing, in that order because each
     * step builds on the previous picture state.
     */
    @Test
    public void paintYourPictureFillsErasesUndoesAndShares() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_paint);
        PaintActivity paint = host.runUntilOnTop(PaintActivity.class, 5000);

        // the colour comes from All colours, which returns to the paint screen
        paint.findViewById(R.id.colorButton).performClick();
        // The colour button is clicked first each time, and then the source button; the assertions
        // after each round trip need the same paint instance to be on top again.
        paint.findViewById(R.id.allColorsButton).performClick();
        AllColorsActivity all = host.runUntilOnTop(AllColorsActivity.class, 5000);
        GridView grid = all.findViewById(R.id.color_grid);
        // The result of this wait is not asserted; it only lets the adapter fill before the first
        // cell is clicked.
        host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);
        // A null view is passed because the grid's item click listener is given the position and
        // id only.
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        assertTrue(host.runUntil(() -> host.top() == paint, 5000));

        // ... as does a colour collection's stripe, and a favourites palette
        paint.findViewById(R.id.colorButton).performClick();
        paint.findViewById(R.id.collectionsButton).performClick();
        SearchByFandeckActivity collections = host.runUntilOnTop(SearchByFandeckActivity.class, 5000);
        ViewPager fandecks = collections.findViewById(R.id.search_by_fandeck_view_pager);
        // Exactly two fandecks must be in the pager before the fan is tapped; passTime then lets
        // the pager settle.
        assertTrue(waitFor(host, () -> fandecks.getAdapter() != null && fandecks.getAdapter().getCount() == 2));
        host.passTime(500);
        // The third entry of the opened stripe is clicked, and it must become the active colour
        // named below.
        tapStripe(host, fandecks).getChildAt(2).performClick();
        assertTrue(host.runUntil(() -> host.top() == paint, 5000));
        assertEquals("Linen", CommonUtils.getActiveColor(app()).color_name);
        // A palette with one colour is written straight into the client database so the favourites
        // list has exactly one row; try-with-resources closes the database before the screen reads
        // it.
        try (android.database.sqlite.SQLiteDatabase db = new ClientDBHelper(app()).getWritableDatabase()) {
            db.execSQL("INSERT INTO palette (_id, name) VALUES (1, 'Reds')");
            db.execSQL("INSERT INTO color (palette_id, color_name, color_code, rgb, color_id, fandeckId, fandeckName)"
                    + " VALUES (1, 'Poppy', 'EG-302', 14037031, 9, 2, 'Exterior Guard')");
        }
        paint.findViewById(R.id.colorButton).performClick();
        paint.findViewById(R.id.favoritesButton).performClick();
        android.widget.ListView palettes = host.runUntilOnTop(FavouritesPalettesActivity.class, 5000).findViewById(R.id.favourites_palettes_list_view);
        assertTrue(host.runUntil(() -> palettes.getAdapter() != null && palettes.getAdapter().getCount() == 1, 5000));
        // The row view is built by the adapter itself so the click carries a real view, position
        // and id.
        palettes.performItemClick(palettes.getAdapter().getView(0, null, palettes), 0, palettes.getAdapter().getItemId(0));
        PalleteColorListActivity list = host.runUntilOnTop(PalleteColorListActivity.class, 5000);
        // Grants whatever permission the colour list asked for on opening; if none was asked this
        // does nothing.
        grantRequested(list);
        android.widget.ListView poppy = list.findViewById(R.id.palettes_color_list_view);
        assertTrue(host.runUntil(() -> poppy.getAdapter() != null && poppy.getAdapter().getCount() == 1, 5000));
        // The click goes to the name text inside the row, where the screen's listener is expected
        // to be.
        poppy.getAdapter().getView(0, null, poppy).findViewById(R.id.colorNameTextView).performClick();
        assertTrue(host.runUntil(() -> host.top() == paint, 5000));
        assertEquals("Poppy", CommonUtils.getActiveColor(app()).color_name);
        // color_value holds 24-bit RGB; OR-ing in full alpha makes it comparable with drawn ARGB
        // pixels.
        int colour = 0xFF000000 | CommonUtils.getActiveColor(app()).color_value;

        // The empty-state view is the opener of the take-photo dialog; once the photo loads it
        // must be hidden.
        pickFromGallery(host, paint, R.id.paint_my_room_no_content);
        RecolourImageView view = paint.findViewById(R.id.selected_photo_image_view);
        assertTrue(waitFor(host, view::hasImage));
        assertEquals(View.GONE, paint.findViewById(R.id.paint_my_room_no_content).getVisibility());

        // Photo pixel (10, 15) is in the red half (x < 20) and above the chalk band (y < 20).
        tap(view, 10, 15);
        int painted = shown(view, 10, 15);
        assertEquals(colour, painted, 12);
        // The fill keeps the shading: in the photo the red channel is 180 + 2x, so 184 at x 2 and
        // 216 at x 18, and the filled pixels must keep that order.
        assertTrue(brightness(shown(view, 2, 15)) < brightness(shown(view, 18, 15)));
        // The blue half is a separate region, so the tap must leave it exactly as in the photo.
        assertEquals(0xFF2828C8, shown(view, 30, 15));

        // intensity blends with the photo, sensitivity widens the region to the blue half
        ((SeekBar) paint.findViewById(R.id.color_intensity_seekbar)).setProgress(500);
        // At this intensity the shown pixel is expected to be the channel average of photo and
        // colour, as blend() computes it.
        assertEquals(blend(photo(10, 15), colour), shown(view, 10, 15), 12);
        ((SeekBar) paint.findViewById(R.id.color_intensity_seekbar)).setProgress(1000);
        ((SeekBar) paint.findViewById(R.id.color_sensitivity_seekbar)).setProgress(1000);
        // At the highest sensitivity the region grows into the blue half; back at 100 the blue
        // half is untouched again.
        assertTrue(shown(view, 30, 15) != 0xFF2828C8);
        ((SeekBar) paint.findViewById(R.id.color_sensitivity_seekbar)).setProgress(100);
        assertEquals(0xFF2828C8, shown(view, 30, 15));

        // the eraser restores the photo, undo brings the fill back
        int filled = shown(view, 6, 15);
        paint.findViewById(R.id.eraseButton).performClick();
        // The stroke runs from x 2 to 12 along row 15 through a move at x 7, so pixel 6 lies under
        // it.
        drag(view, 2, 15, 12, 15);
        assertEquals(photo(6, 15), shown(view, 6, 15), 3);
        paint.findViewById(R.id.undoButton).performClick();
        assertEquals(filled, shown(view, 6, 15), 3);

        // leaving or taking a new photo with unsaved changes asks first
        paint.onBackPressed();
        assertEquals(app().getString(R.string.alert_color_replace_menu_open), AppTestSupport.dialogMessage());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertFalse(paint.isFinishing());
        shadowOf(paint).clickMenuItem(R.id.takePhoto);
        assertEquals(app().getString(R.string.alert_color_replace_menu_open), AppTestSupport.dialogMessage());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        host.passTime(500);
        assertNull(dialog(paint));

        // share: the storage permission is asked, granted by the user, then the picture goes out
        ByteArrayOutputStream media = mediaStore();
        paint.findViewById(R.id.shareButton).performClick();
        // Sharing asks for storage permission and carries on only in onRequestPermissionsResult,
        // which grantRequested calls.
        grantRequested(paint);
        // Peeking leaves the chooser in the queue; the chooser wraps the real ACTION_SEND intent
        // in EXTRA_INTENT.
        Intent chooser = shadowOf(app()).peekNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(view.isSaved());
        Bitmap shared = BitmapFactory.decodeByteArray(media.toByteArray(), 0, media.size());
        // The shared picture is read at photo coordinates, so it is expected at the photo's own 40
        // by 30 scale.
        assertEquals(filled, shared.getPixel(6, 15), 12);
    }


    /**
     * Covers the colour-from-photo screen: the dominant stripe from the whole catalogue and from
     * one fandeck, pinpointing a pixel, and how a fandeck chosen on one tab carries over to the
     * other.
     */
    @Test
    public void colourFromPhotoGivesDominantColoursAndPinpointsOne() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_color_photo);
        PinpointDominantActivity screen = host.runUntilOnTop(PinpointDominantActivity.class, 5000);
        pickFromGallery(host, screen, R.id.pinpoint_bottom_no_content_ll);

        // DOMINANT: up to four catalogue colours, the blue half's the most dominant; a tap makes it active
        MyOwnColorView stripe = screen.findViewById(R.id.multicolor_stripe_view);
        // drawn() runs the stripe's draw pass; the wait ends once a nonzero colour is reported at
        // (1, 1).
        assertTrue(waitFor(host, () -> drawn(stripe) != null && stripe.getColorAt(1, 1) != 0));
        List<Integer> stripeColours = coloursOf(stripe);
        assertTrue(stripeColours.toString(), stripeColours.size() >= 2 && stripeColours.size() <= 4);
        // The blue half covers 20 x 30 = 600 pixels against 400 red and 200 chalk, so its nearest
        // catalogue colour must lead. The Object cast picks the Object overload; an int against an
        // Integer would match both two-argument forms.
        assertEquals((Object) nearestCatalogueColour(0x2828C8), stripeColours.get(0));
        // Float coordinates pick the raw touch overload, so x 2 is a view pixel near the left end
        // of the stripe.
        touch(stripe, MotionEvent.ACTION_DOWN, 2, stripe.getHeight() / 2f);
        assertTrue(waitFor(host, () -> CommonUtils.getActiveColor(app()) != null
                && CommonUtils.getActiveColor(app()).color_value == nearestCatalogueColour(0x2828C8)));

        // a chosen fandeck: the dominant colours come from its colours alone
        chooseFandeck(host, screen, 1);
        List<Integer> interior = catalogueColours(FandeckProvider.fandeckColorsUri(1));
        // The whole-catalogue stripe must not already fit inside fandeck 1, otherwise the next
        // check would prove nothing.
        assertFalse(interior.containsAll(stripeColours));
        assertTrue(coloursOf(stripe).toString(), waitFor(host, () -> interior.containsAll(coloursOf(stripe))));

        // PINPOINT: the pointer stopped on the red half saves the fandeck's nearest colour as active
        screen.findViewById(R.id.pinpoint_tab).performClick();
        ImageView photo = screen.findViewById(R.id.selected_photo);
        // The centre of photo pixel (10, 15) is mapped through the image matrix, and the photo
        // view's screen position is added because the picker view is touched at that on-screen
        // point.
        float[] red = {10.5f, 15.5f};
        photo.getImageMatrix().mapPoints(red);
        int[] origin = new int[2];
        photo.getLocationOnScreen(origin);
        View picker = screen.findViewById(R.id.pinpoint_bottom_color_picker);
        touch(picker, MotionEvent.ACTION_DOWN, origin[0] + red[0], origin[1] + red[1]);
        touch(picker, MotionEvent.ACTION_UP, origin[0] + red[0], origin[1] + red[1]);
        // The alpha is masked off to match the 24-bit catalogue values; the red there is 180 +
        // 2*10 = 200.
        int nearestRed = nearest(interior, photo(10, 15) & 0xFFFFFF);
        assertTrue(waitFor(host, () -> CommonUtils.getActiveColor(app()).color_value == nearestRed));
        // Row 2*30/3 + 1.5 = 21.5 lies in the chalk band, and the chalk colour itself is expected
        // back from fandeck 1.
        float[] chalk = {10.5f, 2 * H / 3 + 1.5f};
        photo.getImageMatrix().mapPoints(chalk);
        touch(picker, MotionEvent.ACTION_DOWN, origin[0] + chalk[0], origin[1] + chalk[1]);
        touch(picker, MotionEvent.ACTION_UP, origin[0] + chalk[0], origin[1] + chalk[1]);
        assertTrue(waitFor(host, () -> CommonUtils.getActiveColor(app()).color_value == 0xF4F1E8));

        // a fandeck chosen on one tab: the other tab shows that fandeck's colours when opened
        chooseFandeck(host, screen, 2);
        List<Integer> exterior = catalogueColours(FandeckProvider.fandeckColorsUri(2));
        screen.findViewById(R.id.dominant_tab).performClick();
        assertTrue(coloursOf(stripe).toString(), waitFor(host, () -> exterior.containsAll(coloursOf(stripe))));
        chooseFandeck(host, screen, 1);
        assertTrue(waitFor(host, () -> interior.containsAll(coloursOf(stripe))));
        screen.findViewById(R.id.pinpoint_tab).performClick();
        assertTrue(waitFor(host, () -> CommonUtils.getActiveColor(app()).color_value == 0xF4F1E8));
    }

    /**
     * Opens the fandeck chooser, waits until its list holds three entries, and clicks the given
     * position; the view argument is null because only the position is used.
     */
    static void chooseFandeck(AndroidHost host, FragmentActivity screen, int position) {
        screen.findViewById(R.id.select_fandeck_panel).performClick();
        assertTrue(waitFor(host, () -> fandeckList(screen) != null && fandeckList(screen).getCount() == 3));
        fandeckList(screen).performItemClick(null, position, 0);
    }


    /**
     * Covers colour replace: recolouring one region, erase and undo, the menu prompt, a portrait
     * photo with an undo limit, sharing, and a photo result delivered after the screen is
     * recreated.
     */
    @Test
    public void colourReplaceRecoloursTheTouchedRegionErasesUndoesAndShares() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        // The colour arrives in the "color_details" extra; color_value is 24-bit RGB.
        ColorPicker colour = new ColorPicker();
        colour.color_value = 0x30A050;
        colour.color_name = "Leaf";
        ColorReplaceActivity screen = AppTestSupport.open(host, ColorReplaceActivity.class,
                new Intent().putExtra("color_details", colour));
        pickFromGallery(host, screen, R.id.color_replace_bottom_no_content_ll);
        ImageView picture = screen.findViewById(R.id.color_replace_bottom_iv_selected_photo);
        assertTrue(waitFor(host, () -> picture.getDrawable() != null));
        // The original bitmap is kept so the wait below can tell when a new bitmap replaces it.
        Bitmap photo = ((BitmapDrawable) picture.getDrawable()).getBitmap();

        // a tap recolours the touched region only, keeping the shading
        int original = at(photo, 10, 15);
        replaceTouch(picture, MotionEvent.ACTION_DOWN, 10, 15);
        assertTrue(waitFor(host, () -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != photo));
        Bitmap replaced = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(0xFF30A050, at(replaced, 10, 15), 12);
        assertTrue(brightness(at(replaced, 2, 15)) < brightness(at(replaced, 18, 15)));
        // Blue pixel (30, 15) is outside the touched red region, so it must stay the photo's blue
        // within 3 per channel.
        assertEquals(0xFF2828C8, at(replaced, 30, 15), 3);

        // a tap on the photo's bottom row fills the chalk there, and the picture keeps its size
        replaceTouch(picture, MotionEvent.ACTION_DOWN, 10, H - 1);
        assertTrue(waitFor(host, () -> near(0xFF30A050, at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 10, H - 1))));
        Bitmap twice = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // Sizes are compared as "WxH" strings so a failure shows both dimensions.
        assertEquals(photo.getWidth() + "x" + photo.getHeight(), twice.getWidth() + "x" + twice.getHeight());

        // the eraser restores the photo under the stroke, undo brings the replaced colour back
        ColorReplaceFragmentController controller = ((ColorReplaceFragment) screen.getSupportFragmentManager()
                .getFragments().get(0)).mColorReplaceFragmentController;
        // btnEdit switches the touch to erasing; down, move and up on the same spot form one
        // stroke.
        controller.btnEdit.performClick();
        replaceTouch(picture, MotionEvent.ACTION_DOWN, 10, 15);
        replaceTouch(picture, MotionEvent.ACTION_MOVE, 10, 15);
        replaceTouch(picture, MotionEvent.ACTION_UP, 10, 15);
        assertTrue(waitFor(host, () -> near(original, at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 10, 15))));
        screen.findViewById(R.id.frag_color_replace_undo_btn).performClick();
        // Undo must first move the pixel away from the original and then land near the replaced
        // colour.
        assertTrue(waitFor(host, () -> !near(original, at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 10, 15))));
        assertEquals(0xFF30A050, at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 10, 15), 12);

        // with edits on the photo the menu asks first, and opens only once that is confirmed
        androidx.drawerlayout.widget.DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        List<Integer> drawerMoves = new ArrayList<>();
        // Records every drawer state change so the test can see whether the drawer started to
        // open.
        drawer.addDrawerListener(new androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerMoves.add(state);
            }
        });
        // Raw coordinates inside the menu button; with edits present this must show the alert and
        // leave the drawer still.
        touch(controller.btnMenu, MotionEvent.ACTION_DOWN, 5f, 5f);
        touch(controller.btnMenu, MotionEvent.ACTION_UP, 5f, 5f);
        host.passTime(500);
        assertEquals(app().getString(R.string.alert_color_replace_menu_open), AppTestSupport.dialogMessage());
        assertTrue(drawerMoves.toString(), drawerMoves.isEmpty());
        // Only the alert's positive button lets the drawer open.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(waitFor(host, () -> !drawerMoves.isEmpty()));
        drawer.closeDrawers();
        host.passTime(500);

        // a second, portrait photo (the test photo turned): a tap on its chalk fills the chalk and
        // not the red beside it; undo goes back to this photo as loaded and no further
        pickFromGallery(host, screen, controller.btnSelectPicture, photoUri(H, W, (x, y) -> photo(y, x)));
        assertTrue(waitFor(host, () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() > ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()));
        controller.btnEdit.performClick();
        // The explicit 30 by 40 size maps touches and reads against the portrait photo.
        replaceTouch(picture, MotionEvent.ACTION_DOWN, 25, 15, H, W);
        assertTrue(waitFor(host, () -> near(0xFF30A050, at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 25, 15, H, W))));
        assertEquals(photo(15, 5), at(((BitmapDrawable) picture.getDrawable()).getBitmap(), 5, 15, H, W), 3);
        // Three undos follow a single edit, so the last ones must stop at this photo as loaded
        // rather than reach the earlier one.
        for (int undo = 0; undo < 3; undo++) {
            screen.findViewById(R.id.frag_color_replace_undo_btn).performClick();
            host.passTime(500);
        }
        Bitmap loaded = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertTrue(loaded.getHeight() > loaded.getWidth());
        assertEquals(0xFFF4F1E8, at(loaded, 25, 15, H, W), 3);

        controller.btnShare.performClick();
        assertNotNull(host.runUntilOnTop(ShareDialogActivity.class, 5000));

        // the screen recreated (turned) while the album is open: the chosen landscape photo still arrives
        ActivityController<ColorReplaceActivity> turned = Robolectric.buildActivity(ColorReplaceActivity.class,
                new Intent(app(), ColorReplaceActivity.class).putExtra("color_details", colour)).setup();
        ColorReplaceActivity before = turned.get();
        before.findViewById(R.id.color_replace_bottom_no_content_ll).performClick();
        host.runUntil(() -> dialog(before) != null && dialog(before).getView() != null, 5000);
        dialog(before).requireView().findViewById(R.id.chooseFromAlbumButton).performClick();
        // The pick intent is taken from the activity before it is recreated, and the result is
        // delivered to the new instance.
        Intent pick = shadowOf(before).peekNextStartedActivityForResult().intent;
        ColorReplaceActivity after = turned.recreate().get();
        shadowOf(after).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoUri()));
        ImageView turnedPicture = after.findViewById(R.id.color_replace_bottom_iv_selected_photo);
        // A landscape bitmap shows that the photo from this result arrived, not the portrait one.
        assertTrue(waitFor(host, () -> turnedPicture.getDrawable() != null
                && ((BitmapDrawable) turnedPicture.getDrawable()).getBitmap().getWidth() > ((BitmapDrawable) turnedPicture.getDrawable()).getBitmap().getHeight()));
        // Ends the separately built activity's lifecycle.
        turned.pause().stop().destroy();
    }

    /** Photo pixel (x, y) of a picture of the photo at any size. */
    static int at(Bitmap picture, int x, int y) {
        return at(picture, x, y, W, H);
    }

    /** Pixel (x, y) of a w by h photo in a picture of it at any size. */
    static int at(Bitmap picture, int x, int y, int w, int h) {
        // Samples the centre of the photo pixel scaled to the picture; with an 80-pixel-wide
        // picture, x 10 gives (10.5 * 80 / 40) = 21.
        return picture.getPixel((int) ((x + 0.5f) * picture.getWidth() / w), (int) ((y + 0.5f) * picture.getHeight() / h));
    }

    /** Touches the picture where photo pixel (x, y) shows. */
    static void replaceTouch(ImageView view, int action, int x, int y) {
        replaceTouch(view, action, x, y, W, H);
    }

    /** Touches the picture where pixel (x, y) of the w by h photo shows. */
    static void replaceTouch(ImageView view, int action, int x, int y, int w, int h) {
        // Photo pixel to bitmap pixel by scaling, then through the image matrix to view
        // coordinates; the drawable must be a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        float[] p = {(x + 0.5f) * shown.getWidth() / w, (y + 0.5f) * shown.getHeight() / h};
        view.getImageMatrix().mapPoints(p);
        touch(view, action, p[0], p[1]);
    }


    /**
     * Covers premasked impressions: pixels outside the room's mask stay exact, pixels inside turn
     * green, then the room is repainted in another colour and shared.
     */
    @Test
    public void impressionsRecolourEachRoomInsideItsMask() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        ColorPicker colour = new ColorPicker();
        colour.color_value = 0x30A050;
        colour.color_name = "Leaf";
        ImpressionsActivity screen = AppTestSupport.open(host, ImpressionsActivity.class,
                new Intent().putExtra("color_details", colour));
        // The screen must ask for a permission on opening; the grant lets it produce the result
        // file.
        assertTrue(grantRequested(screen));

        File result = new File(app().getFilesDir(), "premasked_result/result_room1.png");
        assertTrue(waitFor(host, result::exists));
        File cache = new File(app().getCacheDir(), "cache");
        Bitmap room = BitmapFactory.decodeFile(new File(cache, "room1.png").getPath());
        Bitmap mask = BitmapFactory.decodeFile(new File(cache, "room1-mask.png").getPath());
        Bitmap painted = BitmapFactory.decodeFile(result.getPath());
        int inside = 0, at = 0;
        for (int y = 0; y < room.getHeight(); y++) {
            for (int x = 0; x < room.getWidth(); x++) {
                // A black mask pixel means outside: the result must equal the room pixel exactly.
                // Only fully white mask pixels are checked as inside; other mask values are not
                // checked.
                if ((mask.getPixel(x, y) & 0xFFFFFF) == 0) {
                    org.junit.Assert.assertEquals(room.getPixel(x, y), painted.getPixel(x, y));
                } else if (mask.getPixel(x, y) == 0xFFFFFFFF) {
                    inside++;
                    // Remembers the flat index y * width + x of the last inside pixel, for the
                    // repaint check below.
                    at = y * room.getWidth() + x;
                    int p = painted.getPixel(x, y);
                    // Green must be the largest channel, as in the Leaf colour (0xA0 against 0x30
                    // and 0x50).
                    assertTrue(((p >> 8) & 0xFF) > ((p >> 16) & 0xFF) && ((p >> 8) & 0xFF) > (p & 0xFF));
                }
            }
        }
        assertTrue(inside > 0);
        assertTrue(waitFor(host, () -> picturesShown(screen) > 0));
        // The colour name must appear in the host's description of the screen.
        assertTrue(host.describe(), host.describe().contains("Leaf"));

        // another colour from the screen's colour button: the room is painted again in it
        View colourButton = ((com.evvotec.android.screens.common.BaseFragment) screen.getSupportFragmentManager().getFragments().get(0)).btn_Left3;
        assertEquals(View.VISIBLE, colourButton.getVisibility());
        colourButton.performClick();
        // The colour button may first show an info dialog; it is closed if it is on top, and then
        // the colour search screen is awaited.
        host.runUntil(() -> host.top() instanceof SearchByColorActivity || host.top() instanceof InfoDialogActivity, 5000);
        if (host.top() instanceof InfoDialogActivity) {
            host.top().findViewById(R.id.dialog_close_btn_view).performClick();
        }
        SearchByColorActivity picker = host.runUntilOnTop(SearchByColorActivity.class, 5000);
        GridView grid = picker.findViewById(R.id.color_grid);
        assertTrue(host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 7, 5000));
        // The eighth grid colour is chosen and then confirmed with the selected-colour view; the
        // check below expects the room to come back red-dominant.
        grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, grid.getAdapter().getItemId(7));
        picker.findViewById(R.id.search_by_colour_selected_color_view).performClick();
        assertTrue(host.runUntil(() -> host.top() == screen, 5000));
        // Recovers x and y from the flat index: x = at % width, y = at / width.
        int x = at % room.getWidth(), y = at / room.getWidth();
        assertTrue(waitFor(host, () -> {
            Bitmap again = BitmapFactory.decodeFile(result.getPath());
            // A file that cannot be decoded yet reads as 0, which fails the check and keeps the
            // wait polling.
            int p = again == null ? 0 : again.getPixel(x, y);
            return ((p >> 16) & 0xFF) > ((p >> 8) & 0xFF) && ((p >> 16) & 0xFF) > (p & 0xFF);
        }));

        // shared by e-mail with the picture attached, or on Twitter / Facebook by the app's own screen
        screen.findViewById(R.id.emailButton).performClick();
        // getNextStartedActivity consumes the chooser; its wrapped intent must attach a content
        // URI of the app's own FileProvider authority.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app().getPackageName() + ".FileProvider", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // Each social button opens the app's share screen with the service named in an extra;
        // finishing it must return to the impressions screen.
        for (int button : new int[]{R.id.twitterButton, R.id.facebookButton}) {
            screen.findViewById(button).performClick();
            ShareSocialMediaActivity social = host.runUntilOnTop(ShareSocialMediaActivity.class, 5000);
            assertEquals(button == R.id.twitterButton ? "Twitter" : "Facebook",
                    social.getIntent().getStringExtra("selected_share_to_social_media"));
            social.finish();
            assertTrue(host.runUntil(() -> host.top() == screen, 5000));
        }
    }

    /**
     * Counts pager children whose inspiration image has a drawable; only children the pager
     * currently holds are counted.
     */
    static int picturesShown(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.inspiration_view_pager);
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.inspiration_image_view);
            if (image != null && image.getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }


    /**
     * Inspiration pictures must load and draw a colour bar; touching its left end makes that
     * colour the active one.
     */
    @Test
    public void inspirationPicturesShowTheirColoursAndATapMakesOneActive() throws Exception {
        AndroidHost host = AppTestSupport.startBehindDemoCheck();
        BaseActivity dashboard = AppTestSupport.open(host, DashboardActivity.class, null);
        dashboard.getMenu().onMenuItemClick(R.id.menu_item_inspiration);
        InspirationPicturesActivity screen = host.runUntilOnTop(InspirationPicturesActivity.class, 5000);
        assertTrue(waitFor(host, () -> picturesShown(screen) > 0));
        MyOwnColorView bar = screen.findViewById(R.id.inspiration_color_bar_view);
        assertTrue(waitFor(host, () -> drawn(bar) != null && bar.getColorAt(1, 1) != 0));
        // Read with the alpha masked off to match the stored 24-bit color_value.
        int tapped = bar.getColorAt(1, 1) & 0xFFFFFF;
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        assertTrue(waitFor(host, () -> CommonUtils.getActiveColor(app()) != null
                && CommonUtils.getActiveColor(app()).color_value == tapped));
    }

    /** Taps the fan of the pager's current fandeck where its first stripe lies; gives the opened stripe. */
    static android.widget.LinearLayout tapStripe(AndroidHost host, ViewPager pager) {
        // The fan view of the pager's current fandeck page, taken from the adapter's list of
        // fragments.
        View fan = ((MyPagerAdapter) pager.getAdapter()).fandeckViews.get(pager.getCurrentItem()).getView().findViewById(R.id.frame);
        // A radius of 100 dp in pixels; at density 1 it is 100.
        float radius = 100 * fan.getResources().getDisplayMetrics().density;
        // The point at 60 degrees up and to the left of the centre, shifted 90 px right: at
        // density 1, x = w/2 - 50 + 90 = w/2 + 40 and y = h/2 - 86.6.
        float x = (float) (-radius * Math.cos(Math.toRadians(60))) + 90 + fan.getWidth() / 2f;
        float y = (float) (-radius * Math.sin(Math.toRadians(60))) + fan.getHeight() / 2f;
        // A down at time 0 and an up at time 50 on the same point make a tap; passTime lets the
        // stripe open.
        fan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        fan.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        host.passTime(500);
        return ((MyPagerAdapter) pager.getAdapter()).fandeckViews.get(pager.getCurrentItem()).getView()
                .findViewById(R.id.fandeck_implementation_stripe_view);
    }

    /** The distinct colours (24 bits) across the stripe as drawn, left to right. */
    static List<Integer> coloursOf(MyOwnColorView stripe) {
        // The drawn bitmap is discarded; the call only runs the view's draw pass before getColorAt
        // is read.
        drawn(stripe);
        List<Integer> colours = new ArrayList<>();
        // Samples row 1 every 4 px from x 1, keeping the first-seen order, so index 0 is the
        // leftmost colour.
        for (int x = 1; x < stripe.getWidth(); x += 4) {
            if (!colours.contains(stripe.getColorAt(x, 1))) {
                colours.add(stripe.getColorAt(x, 1));
            }
        }
        return colours;
    }

    /**
     * Gives null until the chooser fragment, its view and the list's adapter all exist, so callers
     * can poll it.
     */
    static android.widget.ListView fandeckList(FragmentActivity screen) {
        Fragment chooser = screen.getSupportFragmentManager().findFragmentByTag("SelectAnotherFandeckFragment");
        android.widget.ListView list = chooser == null || chooser.getView() == null ? null
                : chooser.getView().findViewById(R.id.select_another_fandeck_lv);
        return list == null || list.getAdapter() == null ? null : list;
    }

    /**
     * Reads only the rgb column of every row at the URI; try-with-resources closes the cursor.
     */
    static List<Integer> catalogueColours(Uri uri) {
        List<Integer> colours = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{"rgb"}, null, null, null)) {
            while (cursor.moveToNext()) {
                colours.add(cursor.getInt(0));
            }
        }
        return colours;
    }

    /** The catalogue colour nearest in RGB to rgb, as the screens match. */
    static int nearestCatalogueColour(int rgb) {
        return nearest(catalogueColours(FandeckProvider.allColorsUri()), rgb);
    }

    /**
     * Squared RGB distance; the strict < keeps the first of equal matches, and an empty list gives
     * -1. For 0xC82828 against 0xC02828 the distance is 8*8 = 64.
     */
    static int nearest(List<Integer> colours, int rgb) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int c : colours) {
            long dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF), dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF), db = (c & 0xFF) - (rgb & 0xFF);
            if (dr * dr + dg * dg + db * db < bestDistance) {
                bestDistance = dr * dr + dg * dg + db * db;
                best = c;
            }
        }
        return best;
    }

    // ---- helpers: the photo, the gallery, the user's permission answer, touches and what shows ----

    /** The test photo: a red left half shaded from dark to light over a chalk band, a flat blue right half. */
    static int photo(int x, int y) {
        // x >= 20 is blue, else y >= 20 is chalk, else red with a red channel of 180 + 2x (180 to
        // 218). Shifts bind tighter than |, so x 10 gives 0xFFC82828.
        return x >= W / 2 ? 0xFF2828C8 : y >= 2 * H / 3 ? 0xFFF4F1E8 : 0xFF000000 | (180 + 2 * x) << 16 | 40 << 8 | 40;
    }

    static Uri photoUri() throws Exception {
        return photoUri(W, H, PhotoJobsTest::photo);
    }

    /** A w by h photo of the given pixels, as the gallery hands it on. */
    static Uri photoUri(int w, int h, IntBinaryOperator pixel) throws Exception {
        // Every pixel is set from the function; PNG is lossless, and the file name carries the
        // size so photos of different shapes do not overwrite each other.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, pixel.applyAsInt(x, y));
            }
        }
        File file = new File(app().getCacheDir(), "gallery-photo-" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the take-photo dialog by the given view, chooses the album and hands back the photo. */
    static void pickFromGallery(AndroidHost host, FragmentActivity activity, int opener) throws Exception {
        pickFromGallery(host, activity, activity.findViewById(opener), photoUri());
    }

    /**
     * Waits for the dialog fragment's view, clicks the album button, grants the permission that
     * asks for, and answers the ACTION_PICK seen by the application with the photo URI as data.
     */
    static void pickFromGallery(AndroidHost host, FragmentActivity activity, View opener, Uri photo) throws Exception {
        opener.performClick();
        host.runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null, 5000);
        View album = dialog(activity).requireView().findViewById(R.id.chooseFromAlbumButton);
        album.performClick();
        grantRequested(activity);
        Intent pick = shadowOf(app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Runs the app while time goes by (delayed posts fall due) until the condition holds. */
    static boolean waitFor(AndroidHost host, BooleanSupplier condition) {
        // Each check first steps the main looper 50 ms so delayed posts run; runUntil is given
        // 10000 for the whole wait.
        return host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 10000);
    }

    static Fragment dialog(FragmentActivity activity) {
        // Null while the take-photo dialog fragment is not added.
        return activity.getSupportFragmentManager().findFragmentByTag(TakePhotoDialogFragment.TAG);
    }

    /** As the user granting the permission the app asked for last; false when none was asked. */
    static boolean grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked; if it is already granted nothing is
        // delivered, so a repeated call does not answer twice.
        if (request == null || activity.checkSelfPermission(request.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // The result array holds one grant entry.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return true;
    }

    /** The system's media store, as far as an inserted picture's bytes: those of the first insert. */
    static ByteArrayOutputStream mediaStore() {
        // The same buffer is returned and handed out by the supplier, so the test can decode
        // whatever the app writes to that URI.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(app().getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> bytes);
        return bytes;
    }

    /** Where photo pixel (x, y) shows in a view that fits the photo centred. */
    static float[] at(View view, int x, int y) {
        // Fit-centre mapping: the scale is the smaller ratio and the rest is split evenly. A 400
        // by 400 view gives scale 10 and a 50 px top margin, so pixel (10, 15) is at (105, 205).
        float scale = Math.min(view.getWidth() / (float) W, view.getHeight() / (float) H);
        return new float[]{(view.getWidth() - W * scale) / 2 + (x + 0.5f) * scale,
                (view.getHeight() - H * scale) / 2 + (y + 0.5f) * scale};
    }

    static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(View view, int x0, int y0, int x1, int y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // The middle point uses integer division: from x 2 to 12 it is x 7.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Int coordinates are photo pixels mapped through at(view, ...); the float overload takes raw
     * view coordinates.
     */
    static void touch(View view, int action, int x, int y) {
        float[] p = at(view, x, y);
        touch(view, action, p[0], p[1]);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The colour the view shows at photo pixel (x, y). */
    static int shown(View view, int x, int y) {
        // Draws the whole view anew for every call and truncates the mapped point to a pixel.
        float[] p = at(view, x, y);
        return drawn(view).getPixel((int) p[0], (int) p[1]);
    }

    /** The view as drawn on the screen. */
    static Bitmap drawn(View view) {
        // A fresh bitmap the size of the view on each call; the view must already be laid out with
        // a nonzero size.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    static int brightness(int c) {
        // Sum of the three channels, 0 to 765; alpha is ignored.
        return ((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF);
    }

    static int blend(int a, int b) {
        // Channel-wise integer average with full alpha: 0xFFC82828 and 0xFF30A050 give (124, 100,
        // 60), i.e. 0xFF7C643C.
        return 0xFF000000 | ((((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2) << 16
                | ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2) << 8 | ((a & 0xFF) + (b & 0xFF)) / 2;
    }

    /** Colours equal within tol per channel. */
    static void assertEquals(int expected, int actual, int tol) {
        // Fails with both colours in hex so the differing channel is visible.
        assertTrue(String.format("#%08X vs #%08X", expected, actual), near(expected, actual, tol));
    }

    static boolean near(int a, int b) {
        // The default tolerance is 12 per channel.
        return near(a, b, 12);
    }

    static boolean near(int a, int b, int tol) {
        // Checks blue, green and red (shifts 0, 8, 16); alpha is never compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > tol) {
                return false;
            }
        }
        return true;
    }

    /**
     * Declaring assertEquals in this class hides the statically imported JUnit methods of that
     * name, so these two forwarders restore the plain two-argument forms.
     */
    static void assertEquals(Object expected, Object actual) {
        org.junit.Assert.assertEquals(expected, actual);
    }

    static void assertEquals(long expected, long actual) {
        org.junit.Assert.assertEquals(expected, actual);
    }
}
