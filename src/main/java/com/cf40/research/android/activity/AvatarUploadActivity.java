/*
 * Opens the system picker for any image as soon as it is created, reads the chosen content into
 * memory, Base64-encodes it without line breaks and hands it back in single quotes, along with the
 * "photoJson" extra it was started with. A cancelled pick, a missing URI or a failed read finishes
 * with no result set, so the caller gets RESULT_CANCELED.
 */
package com.cf40.research.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.cf40.research.android.util.Logs;
import com.cf40.research.android.util.Util;

import java.io.InputStream;

/**
 * Lets the user pick an image and returns it to MainActivity (request code 2): "photoBase64" is the
 * image as a quoted JS string and "photoJson" the page's callback name, passed through unchanged.
 */
public class AvatarUploadActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker started in onCreate is handled; any other request returns without
        // finishing.
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                String base64 = Base64.encodeToString(Util.readInputStream(in), Base64.NO_WRAP);
                Intent result = new Intent();
                // The quotes let the caller put the value straight into a JavaScript call, as in
                // onPhoto('...').
                result.putExtra("photoBase64", "'" + base64 + "'");
                result.putExtra("photoJson", getIntent().getStringExtra("photoJson"));
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                Logs.e("AvatarUploadActivity", "read image failed: " + e.getMessage());
            }
        }
        // Runs on every path, so the screen never stays open after the picker returns.
        finish();
    }
}
