/*
 * Tests the long-press menu that sets a tone as ringtone, notification or alarm sound, or shares
 * it. start() makes a Host and the screen with external storage mounted. Media answers MediaStore
 * requests from an in-memory SQLite table so the service's writes can be read back. Helpers
 * long-press a row, pick a menu entry by its label, answer permission requests the way the system
 * does, set the WRITE_SETTINGS app-op and take SetRingtoneService's command from the
 * started-service queue. Tests check either the copied file, the provider row and the broadcasts
 * after host.run(), or that only toasts or dialogs appear and no command is queued.
 */
package com.calrovio.dragonballheroesringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of SetRingtoneService's broadcast actions and extra keys, as used in the filters and
     * in getIntExtra and getParcelableExtra below.
     */
    private static final String SERVICE = "com.sampledev.dragonballheroesringtones.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ALARM = "Set as alarm sound";
    private static final String NOTIFICATION = "Set as notification sound";
    private Host host;
    private Audio424154 activity;

    /** The phone's media provider (the host's part). */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE a (_id INTEGER PRIMARY KEY, _data, title, mime_type, is_ringtone, is_notification, is_alarm)");
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, db.insert("a", null, v)); }
        @Override public int delete(Uri uri, String where, String[] args) { return db.delete("a", where, args); }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("a", columns, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        @Override public String getType(Uri uri) {
            return DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM a WHERE _id=?", new String[]{uri.getLastPathSegment()});
        }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
    }

    /**
     * Storage is marked mounted before setup, so the screen starts with external storage
     * available.
     */
    private void start() {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio424154.class).setup().get();
        host.run();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * The AudioItem behind a row in the adapter's playlist. Tests change its kind, album or year
     * in place before opening the menu.
     */
    private AudioItem item(int row) {
        return ((PlaylistAdapter) list().getAdapter()).playlist.getItem(row);
    }

    /**
     * The long click must report that it was handled. The context menu then appears as the latest
     * framework AlertDialog.
     */
    private AlertDialog longPress(int row) {
        assertTrue(list().getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    /**
     * Picks by label rather than position, because the ringtone entry is absent without a phone
     * line and the positions shift.
     */
    private void choose(int row, String title) {
        AlertDialog menu = longPress(row);
        shadowOf(menu).clickOnItem(items(menu).indexOf(title));
    }

    /**
     * The confirmation is a support-library AlertDialog whose message must match. After OK, idling
     * the main looper runs the work that the click posted.
     */
    private static void clickOk(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the last permission request as the system does. */
    private PermissionsRequest answer(boolean granted) {
        // A single result is sent for the request's permission names, so this only fits
        // one-permission requests such as the storage one. Using the
        // "@android:requestPermissions:" result path reaches onRequestPermissionsResult just as
        // the framework would.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions));
        return request;
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and package, which decides whether the
     * screen may write system settings.
     */
    private void setCanWrite(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Consumes started intents until it finds one for SetRingtoneService and drops any others. It
     * returns null when none is queued.
     */
    private Intent ringtoneCommand() {
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Registers the media provider; lists the service's broadcasts. */
    private List<String> broadcasts() {
        // The provider must be registered under the MediaStore authority before the command runs,
        // so the service's inserts land in Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { actions.add(intent.getAction()); }
        }, filter);
        return actions;
    }

    @Test
    public void longPressSetsToneAsAlarmSound() throws Exception {
        start();
        List<String> broadcasts = broadcasts();
        AlertDialog menu = longPress(1);
        assertEquals("Middle Tone", shadowOf(menu).getTitle());
        // The menu title is the row's title and the entries come in this order, so index 2 is the
        // alarm entry.
        assertEquals(Arrays.asList("Set as ringtone", NOTIFICATION, ALARM, "Share"), items(menu));
        shadowOf(menu).clickOnItem(2);
        // Only storage is requested. Granting it queues the command, and host.run() performs the
        // copy and the insert.
        assertArrayEquals(new String[]{STORAGE}, answer(true).requestedPermissions);
        host.run();

        // The copy in the public Alarms folder must be byte-equal to the packaged tone.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_2.wav");
        try (InputStream asset = activity.getAssets().open("Audio424154/tone_2.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The default alarm uri must name the inserted row, whose path is the copy and whose
        // is_alarm is 1. Exactly one RINGTONE_SET broadcast follows.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void toneThatCannotBeCopiedBroadcastsError() throws Exception {
        start();
        List<String> broadcasts = broadcasts();
        shadowOf(host.app).grantPermissions(STORAGE);
        // A file where the Alarms folder belongs.
        File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        // Replaces the Alarms folder with a plain file by deleting any existing folder or creating
        // its parent, then creating the file. The copy therefore fails and only ERROR is
        // broadcast.
        assertTrue((alarms.delete() || alarms.getParentFile().mkdirs()) && alarms.createNewFile());
        choose(0, ALARM);
        host.run();
        assertEquals(Arrays.asList(SERVICE + "ERROR"), broadcasts);
    }

    @Test
    public void withoutPhoneLineStorageOrFileOnlyToastsShow() {
        start();
        shadowOf(host.app).grantPermissions(STORAGE);
        // With no phone type the ringtone entry is dropped from the menu.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(NOTIFICATION, ALARM, "Share"), items(longPress(0)));
        // A ringtone request that comes anyway (the line went while the menu was open).
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(Menu.FIRST);
        assertTrue(activity.onContextItemSelected(ringtone));
        assertEquals("A ringtone can only be set on a device with a phone line.", ShadowToast.getTextOfLatestToast());

        // Marking the item a STREAM makes the notification choice refuse with a toast.
        item(2).kind = AudioItem.Kind.STREAM;
        choose(2, NOTIFICATION);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed the alarm choice only toasts, and no command is ever queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, ALARM);
        assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneCommand());
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenComesFirst() {
        start();
        // While WRITE_SETTINGS is refused, the explanation dialog comes first. Its OK opens
        // ACTION_MANAGE_WRITE_SETTINGS for this package before any storage request is made.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        choose(1, NOTIFICATION);
        clickOk(activity.getString(R.string.write_settings_permission_request));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // After access is allowed and the settings screen returns, the storage request follows
        // with the notification request code. Granting it queues a TYPE_NOTIFICATION command for
        // row 1's item.
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Audio424154.REQUEST_WRITE_STORAGE_NOTIFICATION, answer(true).requestCode);
        Intent command = ringtoneCommand();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, command.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        assertEquals(item(1), command.getParcelableExtra(SERVICE + "AUDIO_ITEM"));
    }

    @Test
    public void deniedStoragePermissionSetsNothingUntilAskedAgain() {
        start();
        choose(1, ALARM);
        // A denial with the alarm request code queues nothing.
        PermissionsRequest denied = answer(false);
        assertEquals(Audio424154.REQUEST_WRITE_STORAGE_ALARM, denied.requestCode);
        assertNull(ringtoneCommand());

        // Next time the reason shows first; its OK asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, ALARM);
        assertSame(denied, shadowOf(activity).getLastRequestedPermission());
        clickOk(activity.getString(R.string.file_save_permission_request));
        assertNotSame(denied, answer(true));
        Intent command = ringtoneCommand();
        assertEquals(RingtoneManager.TYPE_ALARM, command.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        assertEquals(item(2), command.getParcelableExtra(SERVICE + "AUDIO_ITEM"));
    }

    @Test
    public void shareSendsTheTrackLabel() {
        start();
        // Album and year are added to the share text in parentheses after the title.
        item(2).album = "Beeps";
        item(2).year = "1999";
        choose(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to High Tone (Beeps, 1999)", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
