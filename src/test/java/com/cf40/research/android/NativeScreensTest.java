/*
 * Robolectric tests that drive the native screens along the same paths the page and the main
 * screen use. A bridge message or a click starts a screen, and the test builds that screen from
 * the started intent and acts on its views. The screen's result is then fed back into MainActivity
 * to check the JavaScript the page receives. Each test starts from reset statics and a freshly
 * launched MainActivity.
 */
package com.cf40.research.android;

import static com.cf40.research.android.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cf40.research.android.activity.AvatarUploadActivity;
import com.cf40.research.android.activity.ConfigureActitivty;
import com.cf40.research.android.activity.GestureEditActivity;
import com.cf40.research.android.activity.HistoryConfServerActivity;
import com.cf40.research.android.activity.IndicatorActivity;
import com.cf40.research.android.activity.MainActivity;
import com.cf40.research.android.activity.ShowDateActivity;
import com.cf40.research.android.config.URLConfig;
import com.cf40.research.android.util.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;

/** The native screens the page and the main screen open. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // reset() comes first so the launch sees no statics left over from another test.
        reset();
        main = main();
    }

    /** The page's request comes back from the screen it opened, as Android returns it. */
    private void returnToMain(ShadowActivity.IntentForResult request, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // receiveResult finds the request by its intent and calls MainActivity's onActivityResult
        // with the screen's result code and intent, as if the screen had just finished.
        shadowOf(main).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Runs anything onActivityResult posted to the main thread before the test reads the
        // JavaScript.
        idle(0);
    }

    // ---- date picker

    private ShadowActivity.IntentForResult openDatePicker(String text) {
        // Asks for a yyyy-MM-dd date between 2020-01-01 and 2030-12-31, starting from text.
        post(main, "selectDatePicker", "{\"text\":\"" + text + "\",\"callback\":\"onDate\",\"format\":\"yyyy-MM-dd\","
                + "\"min\":\"2020-01-01\",\"max\":\"2030-12-31\"}", "d");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShowDateActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.GET_DATE, request.requestCode);
        return request;
    }

    @Test
    public void datePickerHandsThePickedDateToThePage() {
        ShadowActivity.IntentForResult request = openDatePicker("2024-03-15");
        // The picker is built from the request intent so it reads the page's text and range.
        ShowDateActivity picker = Robolectric.buildActivity(ShowDateActivity.class, request.intent).setup().get();
        DatePicker datePicker = picker.findViewById(R.id.datepicker);
        assertEquals(2024, datePicker.getYear());
        // DatePicker months are zero-based: 2 is March, matching the 03 in the text.
        assertEquals(2, datePicker.getMonth());
        assertEquals(15, datePicker.getDayOfMonth());

        // The picked year 2024, month 2 and day 5 are formatted as 2024-03-05 and passed to the
        // page's onDate callback as a quoted string.
        datePicker.updateDate(2024, 2, 5);
        picker.findViewById(R.id.mBtn_yes).performClick();
        assertTrue(picker.isFinishing());
        returnToMain(request, picker);
        assertEquals("javascript:onDate('2024-03-05')", lastJs(main));
    }

    @Test
    public void datePickerOpensOnTodayAndNoOrFrameReturnNothing() {
        // An empty text opens the picker on today's date.
        ShadowActivity.IntentForResult request = openDatePicker("");
        ShowDateActivity picker = Robolectric.buildActivity(ShowDateActivity.class, request.intent).setup().get();
        java.util.Calendar today = java.util.Calendar.getInstance();
        assertEquals(today.get(java.util.Calendar.YEAR), ((DatePicker) picker.findViewById(R.id.datepicker)).getYear());
        picker.findViewById(R.id.mBtn_no).performClick();
        assertTrue(picker.isFinishing());
        // The no button finishes without setting a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        ShowDateActivity tapped = Robolectric.buildActivity(ShowDateActivity.class, openDatePicker("2024-03-15").intent).setup().get();
        // A tap on the frame around the picker also closes it without a result.
        tapped.findViewById(R.id.frame).performClick();
        assertTrue(tapped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tapped).getResultCode());
        // The cancelled result reaches MainActivity, which evaluates no JavaScript, so nothing has
        // been evaluated since launch.
        returnToMain(request, tapped);
        assertNull(lastJs(main));

        // A dotted date and an empty range cannot be parsed as yyyy-MM-dd, and the picker falls
        // back to today instead of failing.
        post(main, "selectDatePicker", "{\"text\":\"15.03.2024\",\"callback\":\"onDate\",\"format\":\"yyyy-MM-dd\","
                + "\"min\":\"\",\"max\":\"\"}", "d"); // a date and a range not in the format
        ShowDateActivity unparsed = Robolectric.buildActivity(ShowDateActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(today.get(java.util.Calendar.YEAR), ((DatePicker) unparsed.findViewById(R.id.datepicker)).getYear());
    }

    // ---- gesture password

    private static void draw(View drawline, int... points) {
        // Point n (1-9) is touched at the centre of its cell: for n = 5, p = 4 gives column 4 % 3
        // = 1 and row 4 / 3 = 1, so the touch lands at 1.5 cells across and 1.5 rows down.
        float cell = drawline.getWidth() / 3f;
        float row = drawline.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int p = points[i] - 1;
            // The first point starts the stroke with DOWN and the rest extend it with MOVE, each
            // one millisecond later.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            drawline.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, cell * (p % 3) + cell / 2, row * (p / 3) + row / 2, 0));
        }
        // The UP position does not matter, because lifting the finger only ends the stroke.
        drawline.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void gestureSettingOpensTheEditorOrAnswersTheState() {
        // Types 2 and 1 open the gesture editor; type 3 opens nothing and answers the page
        // straight away.
        post(main, "gestureSetting", "{\"type\":2,\"isopen\":true,\"callback\":\"onGesture\"}", "g");
        assertEquals(GestureEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        post(main, "gestureSetting", "{\"type\":1,\"isopen\":true,\"callback\":\"onGesture\"}", "g");
        assertEquals(GestureEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        post(main, "gestureSetting", "{\"type\":3,\"isopen\":true,\"callback\":\"onGesture\"}", "g");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("javascript:onGesture(0,0)", lastJs(main));
    }

    @Test
    public void gestureIsDrawnTwiceAndConfirmedPaddedToSix() throws Exception {
        // visible() attaches and lays out the views, so the drawing view gets a real size and the
        // touch points land on the circles.
        GestureEditActivity editor = Robolectric.buildActivity(GestureEditActivity.class).setup().visible().get();
        idle(0);
        FrameLayout container = editor.findViewById(R.id.gesture_container);
        // The drawing view is the second child, added above the points.
        View drawline = container.getChildAt(1);
        Object indicator = editor.findViewById(R.id.lock_indicator);
        assertTrue(drawline.getWidth() > 0);

        // A three-point drawing is not taken as the first drawing, so the indicator stays empty.
        draw(drawline, 1, 2, 3);
        idle(0);
        assertEquals("", field(indicator, "path"));

        // A four-point drawing is taken, and the indicator shows its points.
        draw(drawline, 1, 2, 3, 5);
        idle(0);
        assertEquals("1235", field(indicator, "path"));

        TextView tip = editor.findViewById(R.id.text_tip);
        // A second drawing that differs from the first animates the tip text at once.
        draw(drawline, 1, 2, 3, 6);
        assertNotNull(tip.getAnimation());
        // The wrong path is still there after 1200 ms and gone by 1300 ms, so the editor's clear
        // delay lies between the two.
        idle(1200);
        assertEquals(4, ((List<?>) field(drawline, "path")).size());
        idle(100);
        assertEquals(0, ((List<?>) field(drawline, "path")).size());

        // Repeating the first drawing confirms it; the toast shows the code padded with leading
        // zeros to six digits, so 1235 becomes 001235.
        draw(drawline, 1, 2, 3, 5);
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("001235"));
        // No wait dialog is left showing once the code is confirmed.
        assertFalse(editor.dialog.isShowing());
    }

    // ---- phone call

    @Test
    public void makePhoneCallOpensTheDialer() {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
        post(main, "makePhoneCall", "{\"phoneNumber\":\"010-68888888\"}", "p");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:010-68888888"), dial.getData());
    }

    // ---- photo from the album

    @Test
    public void pickedPhotoComesBackToThePageAsBase64() {
        post(main, "selectPhotosAlbum", "{\"callback\":\"onPhoto\"}", "ph");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AvatarUploadActivity.class.getName(), request.intent.getComponent().getClassName());
        // IMAGE_COMPLETE is the request code that identifies the photo's return to MainActivity.
        assertEquals(MainActivity.IMAGE_COMPLETE, request.requestCode);

        AvatarUploadActivity upload = Robolectric.buildActivity(AvatarUploadActivity.class, request.intent).setup().get();
        // AvatarUploadActivity starts the image picker from onCreate, so the picker is the next
        // started activity.
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // Any bytes will do: they are only read and Base64-encoded, never decoded as an image.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, (byte) 0xff};
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes when the URI is opened.
        shadowOf(upload.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        // Returning the picked URI makes AvatarUploadActivity read it, set its result and finish.
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(upload.isFinishing());
        returnToMain(request, upload);
        // The page receives the Base64 text as a single-quoted JavaScript string.
        assertEquals("javascript:onPhoto('" + Base64.encodeToString(image, Base64.NO_WRAP) + "')", lastJs(main));
    }

    @Test
    public void cancelledPhotoPickReturnsNothing() {
        post(main, "selectPhotosAlbum", "{\"callback\":\"onPhoto\"}", "ph");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AvatarUploadActivity upload = Robolectric.buildActivity(AvatarUploadActivity.class, request.intent).setup().get();
        // A cancelled pick, with no data intent.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(upload.isFinishing());
        // No result was set, so the code is the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        returnToMain(request, upload);
        // MainActivity evaluates nothing for a cancelled pick.
        assertNull(lastJs(main));
    }

    // ---- location

    private JSONObject askLocation() throws Exception {
        post(main, "getLocation", "{\"callback\":\"onLocation\"}", "loc");
        // The location answer is loaded as a javascript: URL rather than evaluated, so it is read
        // from the last loaded URL.
        String url = shadowOf(webView(main)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onLocation({"));
        // Strips "javascript:onLocation(" and the closing parenthesis, leaving the JSON object.
        return new JSONObject(url.substring("javascript:onLocation(".length(), url.length() - 1));
    }

    @Test
    public void locationStoresTheDevicesLastLocationWhenPermitted() throws Exception {
        // With the permission granted, the app can read the shadow LocationManager's last known
        // GPS fix.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9042);
        here.setLongitude(116.4074);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A city stored earlier, to show that it is not reused for a fresh fix.
        SharedPreferencesUtils.getInstence().putStringData(main, "LAST_LOCAL_CITY", "上海市"); // an earlier place

        JSONObject location = askLocation();
        assertEquals(39.9042, location.getDouble("latitude"), 1e-9);
        assertEquals(116.4074, location.getDouble("longitude"), 1e-9);
        // No address is found for the fix, so city comes back empty even though an earlier city
        // was stored.
        assertEquals("the Geocoder found no address here", "", location.getString("city"));
        // The fresh latitude is stored as text for later calls.
        assertEquals("39.9042", SharedPreferencesUtils.getInstence().getStringData(main, "LAST_LOCAL_LATITUDE", ""));
    }

    @Test
    public void locationWithoutPermissionAnswersTheStoredOrDefaultValues() throws Exception {
        // Without the permission and with nothing stored, latitude is 0 and city is empty.
        JSONObject unknown = askLocation();
        assertEquals(0.0, unknown.getDouble("latitude"), 0);
        assertEquals("", unknown.getString("city"));

        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstence();
        // With no fix to read, the stored values are answered as they stand.
        prefs.putStringData(main, "LAST_LOCAL_LATITUDE", "31.2304");
        prefs.putStringData(main, "LAST_LOCAL_LONGITUDE", "121.4737");
        prefs.putStringData(main, "LAST_LOCAL_CITY", "上海市");
        JSONObject stored = askLocation();
        assertEquals(31.2304, stored.getDouble("latitude"), 1e-9);
        assertEquals("上海市", stored.getString("city"));
    }

    // ---- server settings

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void serverSettingsSaveHistoryAndReset() {
        // The server-settings button on the main screen.
        main.findViewById(R.id.ceshiIp).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigureActitivty.class.getName(), open.getComponent().getClassName());
        ConfigureActitivty settings = Robolectric.buildActivity(ConfigureActitivty.class, open).setup().get();
        // The fields show the address that main() stored under "access_path".
        assertEquals("127.0.0.1", text(settings, R.id.configure_ip));
        assertEquals("18080", text(settings, R.id.configure_port));
        assertEquals("apph5/cf40/home", text(settings, R.id.configure_server_name));

        settings.findViewById(R.id.configure_history).performClick();
        ShadowActivity.IntentForResult history = shadowOf(settings).getNextStartedActivityForResult();
        HistoryConfServerActivity list = Robolectric.buildActivity(HistoryConfServerActivity.class, history.intent).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        String row = (String) rows.getItemAtPosition(0);
        // Clicking the first history row sets its address as the settings screen's result.
        shadowOf(rows).performItemClick(0);
        shadowOf(settings).receiveResult(history.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(row, "http://" + text(settings, R.id.configure_ip) + ":" + text(settings, R.id.configure_port)
                + "/" + text(settings, R.id.configure_server_name));

        // Return fills in the URLConfig defaults without saving them, so the stored ip is
        // unchanged.
        settings.findViewById(R.id.configure_return).performClick();
        assertEquals(URLConfig.SERVER_IP, text(settings, R.id.configure_ip));
        assertEquals(URLConfig.PROJECT_PATH, text(settings, R.id.configure_server_name));
        assertEquals("127.0.0.1", settings.getSharedPreferences("access_path", Context.MODE_PRIVATE).getString("ip", null));

        ((EditText) settings.findViewById(R.id.configure_ip)).setText("127.0.0.2");
        ((EditText) settings.findViewById(R.id.configure_port)).setText("8081");
        ((EditText) settings.findViewById(R.id.configure_server_name)).setText("apph5/cf40/vip");
        // Update saves the three fields as the new server address.
        settings.findViewById(R.id.configure_update).performClick();

        // Cleared so the next MainActivity builds its URL from the saved settings.
        MainActivity.isUrlAdress = "";
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start URL is built from the saved address, with an r parameter after the path.
        assertTrue(shadowOf(webView(next)).getLastLoadedUrl().startsWith("http://127.0.0.2:8081/apph5/cf40/vip?r="));
    }

    // ---- hint overlay

    @Test
    public void hintOverlayClosesOnceBothImagesAreTapped() {
        // Each image hides itself when tapped, and a second tap on the same image does not close
        // the overlay.
        IndicatorActivity hint = Robolectric.buildActivity(IndicatorActivity.class).setup().get();
        hint.findViewById(R.id.button_01).performClick();
        assertEquals(View.GONE, hint.findViewById(R.id.button_01).getVisibility());
        hint.findViewById(R.id.button_01).performClick();
        assertFalse(hint.isFinishing());
        hint.findViewById(R.id.button_02).performClick();
        assertTrue(hint.isFinishing());

        // The order does not matter: the overlay closes once the second distinct image is tapped.
        IndicatorActivity reversed = Robolectric.buildActivity(IndicatorActivity.class).setup().get();
        reversed.findViewById(R.id.button_02).performClick();
        assertFalse(reversed.isFinishing());
        reversed.findViewById(R.id.button_01).performClick();
        assertTrue(reversed.isFinishing());
    }
}
