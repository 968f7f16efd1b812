/*
 * Robolectric tests for the profile edit, about, legal text and customer service screens. Each
 * test signs a phone in or starts the backend from TestSupport, builds the screen, and drives its
 * views. It then waits with waitFor, which idles the main looper until a reply has been handled,
 * and checks what the screen shows, what AndroidUtil saved in shared preferences and what the
 * backend's account holds. Dialogs and started activities are read through Robolectric shadows,
 * and a started screen is rebuilt from its intent to follow the flow.
 */
package com.dalnovio.android;

import static com.dalnovio.android.AccountJobsTest.account;
import static com.dalnovio.android.AccountJobsTest.tapAndWaitForToast;
import static com.dalnovio.android.AccountJobsTest.text;
import static com.dalnovio.android.AccountJobsTest.type;
import static com.dalnovio.android.TestSupport.signIn;
import static com.dalnovio.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.dalnovio.android.utils.AndroidUtil;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Profile, about, legal texts and customer service on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndInfoJobsTest {

    @Test
    public void editNicknameAndGender() {
        // signIn gives a new phone a fresh account and saves its token, so this number must differ
        // from the other tests' numbers to start from an untouched account.
        signIn("13900000611");
        // Saved before the screen is built, because the assertion below shows the screen fills the
        // field from this value during setup.
        AndroidUtil.putString("nickName", "小红"); // as login saves it
        ModifyPersonalDataActivity edit = Robolectric.buildActivity(ModifyPersonalDataActivity.class).setup().get();
        assertEquals("小红", text(edit, R.id.tvNickname));
        // An empty nickname is refused: saving only shows the input_nickname toast and the screen
        // stays open, so the same screen is reused next.
        type(edit, R.id.tvNickname, "");
        tapAndWaitForToast(edit, R.id.btSave, R.string.input_nickname);

        type(edit, R.id.tvNickname, "小明");
        ((RadioButton) edit.findViewById(R.id.radioMan)).setChecked(true);
        edit.findViewById(R.id.btSave).performClick();
        // The screen finishes only after the save reply arrives, so waiting for isFinishing waits
        // for the backend too.
        waitFor(edit::isFinishing);
        // The new values are checked both in local preferences and in the backend account, so a
        // save that only reaches one side fails.
        assertEquals("小明", AndroidUtil.getSPString("nickName"));
        assertEquals(1, AndroidUtil.getSPInt("gender"));
        assertEquals("小明", account("13900000611").get("nickName").getAsString());
    }

    @Test
    public void avatarFromTheAlbumIsUploaded() throws Exception {
        signIn("13900000612");
        ModifyPersonalDataActivity edit = Robolectric.buildActivity(ModifyPersonalDataActivity.class).setup().get();
        // The avatar row opens a chooser dialog, and picking the album closes it and starts the
        // picker screen, checked in one assertion.
        edit.findViewById(R.id.relativeAvatar).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.tvAlbum).performClick();
        assertTrue(!choose.isShowing() && shadowOf(edit).getNextStartedActivity() != null);

        // PictureSelector hands the cropped picture to the listener the screen gave it
        File cropped = File.createTempFile("crop", ".jpg");
        // Five known bytes, so the uploaded file can be compared byte for byte after it is fetched
        // back.
        Files.write(cropped.toPath(), new byte[]{1, 2, 3, 4, 5});
        LocalMedia media = new LocalMedia();
        media.setCutPath(cropped.getPath());
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        waitFor(edit::isFinishing);
        // The avatar URL the screen saved must match the account's avatarUrl, and reading that URL
        // must return the cropped file's exact bytes.
        String avatar = AndroidUtil.getSPString("avatar");
        assertEquals(avatar, account("13900000612").get("avatarUrl").getAsString());
        try (InputStream in = new URL(avatar).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, in.readAllBytes());
        }
    }

    @Test
    public void aboutUsShowsAndCachesTheIntroduction() {
        // The backend is started before the screen is built, because the introduction is requested
        // while the screen sets up and shown once the reply arrives.
        TestSupport.server();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        waitFor(() -> !text(about, R.id.tvIntroduce).isEmpty());
        assertTrue(text(about, R.id.tvIntroduce).startsWith("星河健康致力于"));
        // The shown text is also cached in preferences under introduction, and must match exactly.
        assertEquals(text(about, R.id.tvIntroduce), AndroidUtil.getSPString("introduction"));
    }

    @Test
    public void legalTextsOpenTheShippedPages() throws Exception {
        // No backend is needed here, since both pages are read from the app's assets.
        ProtocalActivity legal = Robolectric.buildActivity(ProtocalActivity.class).setup().get();
        // Each pair is an asset file and the title its screen shows, in the same order as the
        // entries that open them.
        String[][] pages = {{"user_agreement.html", "用户协议"}, {"privacy_policy.html", "隐私政策"}};
        int[] entries = {R.id.tvUserProtocal, R.id.tvPrivate};
        for (int i = 0; i < 2; i++) {
            legal.findViewById(entries[i]).performClick();
            Intent intent = shadowOf(legal).getNextStartedActivity();
            // The web screen is built from the intent the legal screen started, as the system
            // would launch it.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(pages[i][1], text(web, R.id.tvAllTitle));
            // The WebView must load the page from the android_asset folder, not from the network.
            assertEquals("file:///android_asset/" + pages[i][0], shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            try (InputStream in = web.getAssets().open(pages[i][0])) {
                // The shipped asset must itself contain the title, so a wrong or empty file fails
                // even when the URL is right.
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains(pages[i][1]));
            }
        }
    }

    @Test
    public void customerServiceShowsTheContactAndDialsIt() {
        TestSupport.server();
        AndroidUtil.putInt("companyId", 1); // as Home saves it for the device's company
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class,
                new Intent().putExtra("logo", "")).setup().get();
        // The company name comes from the backend reply, so the test waits until it appears.
        waitFor(() -> !text(service, R.id.tvCompany).isEmpty());
        assertEquals("星河健康科技有限公司", text(service, R.id.tvCompany));
        assertEquals("service@yuexiang.example", text(service, R.id.tvEmail));
        // Calling first shows a confirmation dialog, and only its positive button dials.
        service.findViewById(R.id.btCallPhone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, so the dial intent has started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(service).getNextStartedActivity();
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and does not
        // place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-0001", dial.getDataString());
    }

    @Test
    public void serviceAndAboutOfACompanyWithoutBrands() {
        TestSupport.server();
        AndroidUtil.putInt("companyId", 3); // a company whose brands are still to come
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class,
                new Intent().putExtra("logo", "")).setup().get();
        waitFor(() -> !text(service, R.id.tvCompany).isEmpty());
        assertEquals("和光生活用品有限公司", text(service, R.id.tvCompany));
        // A company with no email shows an empty field.
        assertEquals("", text(service, R.id.tvEmail));
        AboutDeviceActivity about = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        // The introduction stays empty for this company, so waiting for text would time out. The
        // test waits instead for the screen's latest dialog to close, which happens once the reply
        // is handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(about, R.id.tvIntroduce));
    }
}
