/*
 * Tests setting a track as the ringtone, notification or alarm sound through the activity's
 * context menu, and each way the request can be refused or fail. Before each test, storage is
 * mounted, write storage permission is granted and a three-row playlist is launched: a bundled
 * file, a live stream and a file whose URL points at port 1 of the local host. events collects the
 * SetRingtoneService broadcasts in the order they arrive, and the assertions show them without the
 * shared prefix. The tests then check the default sound URIs, the media store rows, the toasts and
 * that list.
 */
package com.ralratra.orgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the two recorded broadcast actions, RINGTONE_SET and ERROR.
     */
    private static final String SERVICE = "com.ralratra.orgen.SetRingtoneService.";
    private AppHost host;
    private List<String> events;
    private Audio276564 activity;

    @Before
    public void launchWithPermissions() throws IOException {
        host = new AppHost();
        // Mounted storage and a granted permission let the default path succeed; single tests
        // withdraw them to reach the refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        events = host.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        activity = host.launchWith(new String[]{"morning_tone.ogg", "http://127.0.0.1:1/live", "http://127.0.0.1:1/gone.ogg"},
                new String[]{"Morning", "Live", "Gone"}, new String[]{"", "", ""}, new String[]{"file", "stream", "file"});
    }

    @Test
    public void eachGroupSetsTheBundledFileAsItsSound() throws IOException {
        // Parallel arrays indexed by group - 1: group 1 is the ringtone, 2 the notification and 3
        // the alarm, and the group is also the context item id.
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            host.chooseFromContextMenu(0, group);
            // Each choice is expected to replace the system default for its type, so the new row
            // is found through that default URI.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.DISPLAY_NAME, columns[group - 1]}, null, null, null);
                 InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
                assertTrue(row.moveToFirst());
                // The copy must sit in the matching standard folder, keep the asset's file name
                // and have its type's flag set to 1.
                assertEquals(Arrays.asList(folders[group - 1], "morning_tone.ogg", 1),
                        Arrays.asList(row.getString(0), row.getString(1), row.getInt(2)));
                // Compares the bytes available from the asset and from the copy as a size check.
                assertEquals(host.app.getAssets().open("Audio276564/playlist_760852_591227_276564/morning_tone.ogg").available(),
                        copy.available());
            }
        }
        // One success broadcast per group and no ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);
    }

    @Test
    public void withoutSettingsAccessTheRequestIsConfirmedAndWithoutStorageNothingIsSet() {
        // With the settings write op set to errored, the activity asks for confirmation and
        // remembers type 3 until the dialog closes.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        host.chooseFromContextMenu(0, 3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "pendingRingtoneType"));
        // Cancelling the dialog must clear the pending type back to -1.
        confirm.cancel();
        host.settle();
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingRingtoneType"));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Settings access is allowed again, but storage permission is denied and the denial is fed
        // back through onRequestPermissionsResult by hand.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseFromContextMenu(0, 3);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // A refused request must send no broadcast, neither RINGTONE_SET nor ERROR.
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void liveStreamsMissingStorageAndRingtonesWithoutAPhoneAreRefused() {
        // Row 1 is the stream; a stream has no file to copy, so the request is refused with a
        // toast.
        host.chooseFromContextMenu(1, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // A phone type of NONE means no ringtone can be set.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.chooseFromContextMenu(0, 1);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the alarm before any copy starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromContextMenu(0, 3);
        assertEquals("No storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        // Every refusal above happens before the service, so nothing is recorded.
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void aFileThatCannotBeCopiedEndsInError() {
        // Row 2's file cannot be fetched, so the service reports ERROR and the default alarm stays
        // unset.
        host.chooseFromContextMenu(2, 3);
        assertEquals(Arrays.asList("ERROR"), events);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
