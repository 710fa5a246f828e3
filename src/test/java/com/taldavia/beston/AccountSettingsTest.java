/*
 * Drives the settings screen under Robolectric against the server that AppTestCase sets up. Each
 * test opens SettingActivity from the home screen's user tab for a fresh signed-in account, then
 * checks the toasts the app shows and the server's state through direct HTTP calls. The nickname
 * and password tests check local refusals before a successful save. The avatar test serves a
 * generated JPEG through a media-store provider, registers a crop activity, and follows the
 * cropped bitmap to its uploaded URL and into the home screen. The logout test checks that the
 * stored token is gone.
 */
package com.taldavia.beston;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.google.gson.JsonObject;
import com.taldavia.beston.activity.HomeActivity;
import com.taldavia.beston.activity.SettingActivity;
import com.taldavia.beston.util.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSettingsTest extends AppTestCase {

    /** The gallery's media store: one picked image and its file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. The avatar test sets it to the
         * generated image's file before registering the provider, and every query answers that one
         * path.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers only the DATA column, whatever projection or selection is asked. Any URI of
            // this authority therefore resolves to the file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Polls the main looper until the latest toast equals this text, for toasts shown only when a
     * network answer lands.
     */
    private static void waitForToast(String toast) {
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Settings from the user tab: the user card opens it on the user info page. */
    private static SettingActivity openSettings(JsonObject user, int row) {
        HomeActivity home = launchSignedIn(user);
        click(home, R.id.tab_user);
        click(home, row);
        return next(home, SettingActivity.class);
    }

    @Test
    public void nicknameChangeIsSavedAndShown() {
        SettingActivity settings = openSettings(newUser(newEmail(), "secret1"), R.id.user_card);
        click(settings, R.id.nickname);

        // Saving with the field untouched must be refused on the click itself: the toast is read
        // without waiting.
        click(settings, R.id.save_btn);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        type(settings, R.id.nickname_edit, "李 四");
        click(settings, R.id.save_btn);
        waitForToast("昵称修改成功");
        // The success toast can appear before the info page shows again, so the text view's
        // visibility is awaited separately.
        waitFor(() -> shown(settings, R.id.nickname_text));
        assertEquals("李 四", text(settings, R.id.nickname_text));
    }

    @Test
    public void passwordChangeRefusesEmptyAndMismatchedAndKeepsSpecialCharacters() {
        String email = newEmail();
        SettingActivity settings = openSettings(newUser(email, "secret1"), R.id.setting);
        click(settings, R.id.security);

        click(settings, R.id.save_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // The two entries differ only by the trailing " d", so this save reaches the mismatch
        // check rather than the empty check.
        type(settings, R.id.new_password_edit, "a&b+c d");
        type(settings, R.id.new_password_again_edit, "a&b+c");
        click(settings, R.id.save_btn);
        assertEquals("输入密码不匹配", ShadowToast.getTextOfLatestToast());

        type(settings, R.id.new_password_again_edit, "a&b+c d");
        click(settings, R.id.save_btn);
        waitForToast("密码修改成功");
        // Signing in over HTTP with the new password shows the server stored it intact. Encoding
        // is needed because & and + would otherwise split or alter the form fields.
        assertTrue(call("POST", "/api/v1/user/sign-in", "account=" + encode(email) + "&password="
                + encode("a&b+c d"), null).has("user"));
    }

    @Test
    public void avatarPickedFromTheGalleryIsCroppedAndUploaded() throws Exception {
        // An 8x8 JPEG in the cache dir is what the gallery pick resolves to. Its width differs
        // from the 4x4 crop result, so the uploaded image can be told apart from the original.
        File image = new File(context().getCacheDir(), "face.jpg");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        MediaStoreProvider.path = image.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Granted so the app may read the picked file.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        storeSession(newUser(newEmail(), "secret1"));
        ActivityController<HomeActivity> home = startApp();
        click(home.get(), R.id.tab_user);
        assertFalse(shown(home.get(), R.id.userProfile)); // the default avatar is hidden
        click(home.get(), R.id.user_card);
        SettingActivity settings = next(home.get(), SettingActivity.class);
        // On the first pick no activity handles the crop action, so the app must not start one. It
        // may start nothing at all, hence the null check.
        String cropAction = "com.android.camera.action.CROP";
        pickImage(settings);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertNotEquals(cropAction, started == null ? null : started.intent.getAction()); // no app crops

        // An activity matching the crop intent (default category, image data type) is registered
        // so that the second pick can go on to cropping.
        IntentFilter cropping = new IntentFilter(cropAction);
        cropping.addCategory(Intent.CATEGORY_DEFAULT);
        cropping.addDataType("image/*");
        ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(cropper);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(cropper, cropping);
        pickImage(settings);
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        // The crop is asked for the file the provider resolved, not for the content URI.
        assertEquals(Uri.fromFile(image), crop.intent.getData());
        // The crop answers with a 4x4 bitmap in the "data" extra, and that bitmap is what the app
        // uploads.
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        waitForToast("上传头像成功");
        // AppController's current user must already carry the new avatar URL once the upload toast
        // shows.
        String avatar = AppController.getInstance().getCurrentUser().getAvatar_url();
        assertEquals(4, BitmapFactory.decodeStream(new URL(avatar).openStream()).getWidth()); // the cropped image
        ImageView picture = settings.findViewById(R.id.profile_img);
        assertTrue(picture.isShown());
        // Glide loads the image asynchronously, so the drawable's type is polled.
        waitFor(() -> picture.getDrawable() instanceof GlideDrawable);

        settings.onBackPressed();
        // Pausing and resuming the home screen must bring up the user tab's avatar icon, which was
        // hidden before the upload.
        home.pause().resume();
        ImageView icon = home.get().findViewById(R.id.userProfile);
        assertTrue(icon.isShown());
        waitFor(() -> icon.getDrawable() instanceof GlideDrawable);
    }

    /**
     * Opens the photo chooser, taps pick-from-gallery, checks that an ACTION_PICK was started, and
     * answers it with a URI of the registered provider. The app's next started activity, if any,
     * is the crop.
     */
    private static void pickImage(SettingActivity settings) {
        click(settings, R.id.profile);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.pick_photo_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    @Test
    public void logoutForgetsTheSession() {
        SettingActivity settings = openSettings(newUser(newEmail(), "secret1"), R.id.setting);
        click(settings, R.id.logout_btn);
        // Logout starts a new home screen, which next() builds from the started intent.
        HomeActivity home = next(settings, HomeActivity.class);
        click(home, R.id.tab_user);

        // "token" is the key storeSession writes; with it gone, the user card shows the sign-in
        // prompt.
        assertNull(context().getSharedPreferences("BestonPref", Context.MODE_PRIVATE).getString("token", null));
        assertEquals(home.getString(R.string.login_or_signup), text(home, R.id.profile_text));
    }
}
