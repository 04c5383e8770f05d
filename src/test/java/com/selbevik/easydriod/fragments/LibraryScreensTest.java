/*
 * Robolectric tests that drive parts of the easydroid UI library through real activities: the
 * message dialog's states, the font of the action-bar title, the image picker fed by registered
 * gallery and camera apps, delayed fragment moves, the pager fragment's tabs, the Tab view, the
 * plain and loading dialogs, and widgets that take a custom font. Most tests start from host(),
 * which sets up LoginActivity so that its fragment sits in R.id.container. The picker test instead
 * stores a phone user and sets up MainActivity. Each step that posts work, such as showing a
 * dialog, a delayed move or a delivered result, is followed by idle() or idleFor() so that the
 * work has run before the assertions. The nested TwoPages and Picker subclasses give the pager and
 * picker fragments the pages and the result hook these tests need.
 */
package com.selbevik.easydriod.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.gallanor.frankchat.controller.activities.LoginActivity;
import com.gallanor.frankchat.controller.activities.MainActivity;
import com.gallanor.frankchat.controller.activities.MainActivityTest;
import com.selbevik.easydriod.activities.EasydroidActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.selbevik.easydriod.easydialog.dialogs.BaseDialog;
import com.selbevik.easydriod.easydialog.dialogs.CustomDialog;
import com.selbevik.easydriod.easydialog.dialogs.LoadingDialog;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.model.PageEntity;
import com.selbevik.easydriod.view.FontUtils;
import com.selbevik.easydriod.view.Tab;
import com.selbevik.easydriod.view.TypefaceSpan;
import com.selbevik.easydriod.view.custom.CheckableImageView;
import com.selbevik.easydriod.view.custom.CustomButton;
import com.selbevik.easydriod.view.custom.CustomEditText;
import com.selbevik.easydriod.view.custom.CustomTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.selbevik.easydroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * LoginActivity with no FRAGMENT_NAME shows a plain EasydroidFragment; its message dialog and the
 * library parts the app itself does not use are shown there.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * A pager fragment with two plain EasydroidFragment pages titled "One" and "Two", whose titles
     * the test expects to see on the tabs.
     */
    public static class TwoPages extends EasydroidPagerFragment {
        @Override
        protected List<PageEntity> getFragments() {
            return Arrays.asList(new PageEntity(new EasydroidFragment(), "One"), new PageEntity(new EasydroidFragment(), "Two"));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // initializeViewPager runs only after super.onViewCreated, so the view it works on has
            // already been created.
            initializeViewPager();
        }
    }

    /**
     * Records the request code and path that onImagePicked receives, so the test can read what the
     * last pick produced; they stay 0 and null until a pick completes.
     */
    public static class Picker extends BasePickerFragment {
        int pickedCode;
        String pickedPath;

        @Override
        protected void onImagePicked(int requestCode, String path) {
            pickedCode = requestCode;
            pickedPath = path;
        }
    }

    /**
     * Writes a blank ARGB bitmap of width x height to file as a JPEG at quality 90 and returns the
     * same file; try-with-resources closes the stream even if compress throws.
     */
    private static File jpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixels are decoded; a 1200 by 800 JPEG gives
     * "image/jpeg 1200x800", and a file that can't be decoded gives some other string and fails
     * the comparison.
     */
    private static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType + " " + options.outWidth + "x" + options.outHeight;
    }

    /**
     * Creates, starts and resumes LoginActivity with no extras, then drains the main looper so
     * pending fragment transactions have run before a test looks up R.id.container.
     */
    private static AppCompatActivity host() {
        AppCompatActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(MessageDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    /**
     * Takes the fragment's dialog through LOADING, ASKING, MESSAGE, RESULT_SUCCESS and
     * RESULT_FAILURE and checks, for each, the spinner, which buttons show, the text, and whether
     * a click dismisses it.
     */
    @Test
    public void messageDialogStatesAndButtons() {
        EasydroidFragment fragment = (EasydroidFragment) host().getSupportFragmentManager().findFragmentById(R.id.container);
        MessageDialog dialog = fragment.messageDialog;
        // setState is chained with show(), and the idle lets the show finish before the spinner is
        // checked.
        dialog.setState(MessageDialog.STATE_LOADING, "Sending…").show();
        idle();
        assertTrue(((ProgressWheel) dialog.findViewById(R.id.progress_wheel)).isSpinning());
        assertEquals(View.INVISIBLE, visibility(dialog, R.id.btn_positive));
        // The positive button is INVISIBLE while loading; it is clicked anyway to prove the dialog
        // stays open.
        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue("no button works while loading", dialog.isShowing());

        // Changing the state of a dialog that is already showing stops the spinner and brings back
        // the negative button, and a click on that button is expected to dismiss the dialog.
        dialog.setState(MessageDialog.STATE_ASKING, "Delete this chat?");
        assertFalse(((ProgressWheel) dialog.findViewById(R.id.progress_wheel)).isSpinning());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btn_negative));
        assertEquals("Delete this chat?", ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());

        // The dialog is shown again after that dismiss; a plain message keeps only the positive
        // button, and the negative one is GONE rather than INVISIBLE.
        dialog.setState(MessageDialog.STATE_MESSAGE, "Saved").show();
        idle();
        assertEquals(View.GONE, visibility(dialog, R.id.btn_negative));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btn_positive));

        dialog.setState(MessageDialog.STATE_RESULT_SUCCESS, "Done");
        assertTrue(dialog.isSuccess());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.success_frame));

        // The success frame left from the previous state is hidden again when the state turns to
        // failure, and the positive button then dismisses the dialog.
        dialog.setState(MessageDialog.STATE_RESULT_FAILURE, "Failed");
        assertEquals(View.VISIBLE, visibility(dialog, R.id.error_frame));
        assertEquals(View.GONE, visibility(dialog, R.id.success_frame));
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * assertSame checks identity, so this passes only if the span applies the very Typeface object
     * that FontUtils returns for OPEN_SANS_REGULAR, which means FontUtils must hand back the same
     * instance each time.
     */
    @Test
    public void actionBarTitleIsInTheAppsFont() {
        AppCompatActivity activity = host();
        ((EasydroidActivity) activity).setActionbarTitle("Chats");
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        assertEquals("Chats", title.toString());
        TextPaint paint = new TextPaint();
        title.getSpans(0, title.length(), TypefaceSpan.class)[0].updateDrawState(paint);
        assertSame(FontUtils.getFont(activity, FontUtils.CustomFont.OPEN_SANS_REGULAR), paint.getTypeface());
    }

    /** Picks through MainActivity, which hands results on to its fragment, from a gallery app and a camera app. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickerTakesAGalleryOrCameraPictureAndResizesIt() throws Exception {
        // MainActivity is set up with a stored phone user; NATIVE graphics mode lets
        // Bitmap.compress and decodeFile run real graphics code, so the JPEGs written here have
        // real headers to read back.
        MainActivityTest.storePhoneUser();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Registers two apps in the shadow package manager, one answering ACTION_PICK on content
        // URIs and one answering ACTION_IMAGE_CAPTURE in the default category, so that intent
        // resolution finds a gallery app and a camera app.
        ShadowPackageManager apps = shadowOf(activity.getPackageManager());
        IntentFilter gallery = new IntentFilter(Intent.ACTION_PICK);
        gallery.addDataScheme("content");
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName galleryApp = new ComponentName("app.gallery", "app.gallery.Pick");
        ComponentName cameraApp = new ComponentName("app.camera", "app.camera.Shoot");
        apps.addActivityIfNotPresent(galleryApp);
        apps.addIntentFilterForActivity(galleryApp, gallery);
        apps.addActivityIfNotPresent(cameraApp);
        apps.addIntentFilterForActivity(cameraApp, camera);
        // FileProvider keeps the roots it found in a static map, while each test has its own files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Picker picker = new Picker();
        // commitNow attaches the picker synchronously, so it is in place before startPickingImage
        // is called.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, picker).commitNow();

        // Picking starts once the user grants all that was asked for.
        picker.startPickingImage(11);
        // The first call only asks for permissions. The test grants every permission it asked for
        // and replays the result with new int[n], whose zeros all equal PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The activity started after the grant carries request code 0, although 11 was passed; 11
        // is expected back only later, as pickedCode.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The permissions are now held, so this call starts the chooser directly, and
        // getNextStartedActivityForResult pops each entry it returns.
        picker.startPickingImage(11);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.label_pick_image), chooser.getStringExtra(Intent.EXTRA_TITLE));
        File picture = jpeg(new File(activity.getCacheDir(), "gallery.jpg"), 1200, 800);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(11, picker.pickedCode);
        // pickedPath differs from the source path, so the picker hands on a file of its own rather
        // than the gallery's file.
        assertNotEquals(picture.getPath(), picker.pickedPath);
        // Robolectric's MediaStore reads every picture as 100x100; the picker writes it out anew.
        assertEquals("image/jpeg 100x100", size(picker.pickedPath));

        // The camera writes to the file it was handed; the result then carries no data.
        picker.startPickingImage(11);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the capture intent in EXTRA_INTENT. getCurrentPhotoPath is the file
        // the picker prepared for the camera, and the test fills it with an 800 by 600 JPEG as a
        // camera app would.
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String cameraFile = jpeg(new File(picker.imagePicker.getCurrentPhotoPath()), 800, 600).getPath();
        // With null data the picker is expected to work from its current photo path, and it still
        // writes a new 100 by 100 file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNotEquals(cameraFile, picker.pickedPath);
        assertEquals("image/jpeg 100x100", size(picker.pickedPath));

        // Only a wider picture is scaled down, to the given width.
        picker.imagePicker.setCurrentPhotoPath(picture.getPath());
        // resizeFile(600) on the 1200 by 800 picture keeps the 3:2 ratio, giving a height of 800 *
        // 600 / 1200 = 400. A width of 2000 is not below 1200, so the picture stays 1200 by 800.
        assertEquals("image/jpeg 600x400", size(picker.imagePicker.resizeFile(600)));
        assertEquals("image/jpeg 1200x800", size(picker.imagePicker.resizeFile(2000)));
    }

    /**
     * Covers library pieces that the app itself does not use: delayed fragment moves, the pager
     * fragment, Tab, CustomDialog, BaseDialog, LoadingDialog and the font widgets.
     */
    @Test
    public void partsTheAppDoesNotUseCanBeShown() {
        AppCompatActivity activity = host();
        FragmentManager fm = activity.getSupportFragmentManager();
        // A delayed move still pending when the view goes is dropped; one made later goes ahead.
        EasydroidFragment first = (EasydroidFragment) fm.findFragmentById(R.id.container);
        first.moveToFragment(new EasydroidFragment(), R.id.container, true, 300);
        EasydroidFragment covering = new EasydroidFragment();
        fm.beginTransaction().replace(R.id.container, covering).addToBackStack(null).commit();
        // idleFor advances the looper clock by exactly the 300 ms delay, so the scheduled move
        // would have run by then; finding covering still in place shows that the move was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(covering, fm.findFragmentById(R.id.container));
        // popBackStackImmediate brings first back with a new view, and a move scheduled from it
        // now does run after the same 300 ms.
        fm.popBackStackImmediate();
        EasydroidFragment next = new EasydroidFragment();
        first.moveToFragment(next, R.id.container, true, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(next, fm.findFragmentById(R.id.container));

        TwoPages pager = new TwoPages();
        // The pager fragment is committed synchronously and the looper is drained, so
        // onViewCreated has filled the tabs before they are counted.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, pager).commitNow();
        idle();
        CustomTabLayout tabs = pager.getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Two", tabs.getTabAt(1).getText().toString());
        // The pager is expected to rest on item 1, the second page, not on item 0.
        assertEquals(1, ((ViewPager) pager.getView().findViewById(R.id.pager)).getCurrentItem());

        // The attribute set stands in for XML attributes: custom_title given as a string resource
        // reference resolves to its text, and isChecked "true" checks the icon.
        Tab tab = new Tab(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.custom_title, "@string/label_pick_image").addAttribute(R.attr.isChecked, "true").build());
        assertEquals(activity.getString(R.string.label_pick_image), tab.getTitle());
        assertTrue(((CheckableImageView) tab.findViewById(R.id.img_icon)).isChecked());
        // set() keeps the icon checked and colors the title with ed_colorPrimary; the color is
        // compared as the int that ContextCompat.getColor resolves.
        tab.set(R.drawable.ic_empty, R.string.app_name, true, R.color.ed_colorPrimary);
        assertTrue(((CheckableImageView) tab.findViewById(R.id.img_icon)).isChecked());
        assertEquals(ContextCompat.getColor(activity, R.color.ed_colorPrimary),
                ((TextView) tab.findViewById(R.id.txt_title)).getCurrentTextColor());

        CustomDialog customDialog = new CustomDialog(activity, null);
        // draw gets 0 as its last argument, and the negative button is then expected to be GONE.
        customDialog.draw(R.string.app_name, "Message", R.string.ed_ok, 0);
        customDialog.show();
        // A dialog whose layout has no container can still be made not cancelable.
        new BaseDialog(activity, null) {
            @Override
            protected int getLayoutResId() {
                return R.layout.dialog_loading;
            }
        }.setCancelable(false);
        // Both dialogs are shown before a single idle, and both are then expected to be showing,
        // so opening the loading dialog does not close the custom one.
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        idle();
        assertTrue(customDialog.isShowing());
        assertEquals(View.GONE, customDialog.findViewById(R.id.btn_negative).getVisibility());
        assertTrue(loadingDialog.isShowing());

        // Both widgets get custom_font "lato_bold", and assertSame requires each of them to hold
        // the same Typeface instance that FontUtils gives for LATO_BOLD.
        CustomButton button = new CustomButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.custom_font, "lato_bold").build());
        CustomEditText editText = new CustomEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.custom_font, "lato_bold").build());
        assertSame(FontUtils.getFont(activity, FontUtils.CustomFont.LATO_BOLD), button.getTypeface());
        assertSame(FontUtils.getFont(activity, FontUtils.CustomFont.LATO_BOLD), editText.getTypeface());
    }
}
