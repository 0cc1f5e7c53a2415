/*
 * Drives the receipt screen under Robolectric through three flows: taking a photo after a
 * camera-permission prompt, picking an image and sending it for recognition, and building and
 * saving a rule-based draft from typed amounts. Each test starts a fresh ReceiptActivity with the
 * shared Helpers calls (start, click, type, text, await). It checks results through the activity's
 * shadow, toasts, the status and field texts, and Store. The camera path needs a fixed order: the
 * take button, a confirmation dialog, the permission request, then the permission answer.
 */
package com.tallavio.zhiji;

import static com.tallavio.zhiji.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-9 on the receipt screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    /**
     * Application context used to read string resources and the cache directory, and to reach
     * Store and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a small 40×30 JPEG to the given stream and closes it through try-with-resources. This
     * way the file or content URI holds a decodable image before any result is delivered.
     */
    private static void writeJpeg(OutputStream out) throws Exception { try (out) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); } }

    /**
     * Walks the camera path up to the permission answer. The dialog must be confirmed before the
     * CAMERA request shows up. The answer goes to onRequestPermissionsResult with the same request
     * code and a single grant value.
     */
    private static void answerPermission(ReceiptActivity r, int result) {
        click(r, R.id.btnTake); confirmDialog();
        ShadowActivity.PermissionsRequest asked = shadowOf(r).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Pops whatever started-for-result intent is queued so far, so the caller's next read sees
        // only what the permission answer starts.
        shadowOf(r).getNextStartedActivityForResult();
        r.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    @Test public void photoThroughPermissionCameraAndFileProvider() throws Exception {
        ReceiptActivity refused = start(ReceiptActivity.class);
        answerPermission(refused, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast());
        // A denied request starts nothing, so the queue is empty after the toast.
        assertNull(shadowOf(refused).getNextStartedActivityForResult());

        ReceiptActivity r = start(ReceiptActivity.class);
        answerPermission(r, PackageManager.PERMISSION_GRANTED);
        Intent camera = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's FileProvider authority, which is why the test can open
        // it for writing through the content resolver.
        assertEquals("com.tallavio.zhiji.fileprovider", out.getAuthority());
        writeJpeg(app.getContentResolver().openOutputStream(out));
        // RESULT_OK arrives with no data intent, so the activity has to read the photo from the
        // URI it handed to the camera.
        shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) r.findViewById(R.id.imgReceipt)).getDrawable());
        assertTrue(text(r, R.id.txtStatus).startsWith("照片已拍好"));
    }

    @Test public void pickedPictureIsRecognisedThroughTheApi() throws Exception {
        ReceiptActivity r = start(ReceiptActivity.class);
        click(r, R.id.btnAnalyze);
        // Analysing before any image is chosen only sets the no-image status.
        assertEquals(app.getString(R.string.receipt_no_image), text(r, R.id.txtStatus));
        File picture = new File(app.getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picture));
        click(r, R.id.btnPick);
        Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(text(r, R.id.txtStatus).startsWith("图片已选择"));
        click(r, R.id.btnAnalyze);
        // With a picture chosen but no API configured, the status shows the API error text.
        assertEquals(app.getString(R.string.error_api), text(r, R.id.txtStatus));

        configureApi();
        // The fields are filled first so the assertions below prove that recognition overwrites
        // them.
        type(r, R.id.editSeller, "旧值"); type(r, R.id.editAmount, "5");
        click(r, R.id.btnAnalyze);
        await(() -> text(r, R.id.txtStatus).startsWith("AI 识别完成"));
        // The expected status ends in a 0% confidence, and both fields come back empty in place of
        // the typed values.
        assertEquals("AI 识别完成，请逐项核对。置信度：0%", text(r, R.id.txtStatus));
        assertEquals("", text(r, R.id.editSeller)); assertEquals("", text(r, R.id.editAmount));
    }

    @Test public void draftFromFieldsThenSaveBoth() throws Exception {
        ReceiptActivity r = start(ReceiptActivity.class);
        click(r, R.id.btnDraft);
        assertEquals("先填写金额或价税合计。", ShadowToast.getTextOfLatestToast());
        type(r, R.id.editAmount, "100"); type(r, R.id.editRate, "1%");
        click(r, R.id.btnDraft);
        // Worked case: amount 100 at rate 1% (typed with the percent sign) gives tax 100 × 0.01 =
        // 1.00 and total 100 + 1 = 101.00.
        assertEquals("1.00", text(r, R.id.editTax)); assertEquals("101.00", text(r, R.id.editTotal));
        // The first argument is the failure message, so a mismatch prints the whole draft.
        assertTrue(text(r, R.id.txtDraft), text(r, R.id.txtDraft).startsWith("借：管理费用  100.00\n借：应交税费—应交增值税（进项税额）  1.00\n贷：其他应付款—员工  101.00"));
        assertEquals("规则生成 · 需人工复核", text(r, R.id.aiReceipt));
        // Fields changed after the draft are what both records keep.
        type(r, R.id.editAmount, "200"); type(r, R.id.editTax, ""); type(r, R.id.editTotal, "");
        click(r, R.id.btnSave);
        assertEquals("凭证草稿已保存。", ShadowToast.getTextOfLatestToast());
        // The third entry's credit is 202: the edited amount 200 plus 1% tax of 2. The save fills
        // in the tax and total that were cleared.
        assertEquals(202, Store.vouchers(app).getJSONObject(0).getJSONArray("entries").getJSONObject(2).getDouble("credit"), 0);
        MainActivity home = start(MainActivity.class);
        // One save adds one to each of the two home totals.
        assertEquals("1", text(home, R.id.statReceipts)); assertEquals("1", text(home, R.id.statVouchers));

        // Total and tax alone give the amount.
        ReceiptActivity t = start(ReceiptActivity.class);
        type(t, R.id.editTotal, "226"); type(t, R.id.editTax, "26");
        click(t, R.id.btnDraft);
        // The amount is derived as total minus tax, 226 − 26 = 200.00, with no rate typed.
        assertEquals("200.00", text(t, R.id.editAmount));
    }
}
