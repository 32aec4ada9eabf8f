/*
 * Robolectric tests of SetRingtoneService: each starts the service with an AudioItem whose URL
 * points at the local StubServer and waits for its single local broadcast, RINGTONE_SET or ERROR.
 * For a file the server has, the test also checks that the system ringtone setting, the
 * broadcast's RINGTONE_URI and a MediaStore row point to the same non-empty file in a Ringtones
 * folder.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String BASE = "com.lantavel.popularyoungthugbestsong.SetRingtoneService";
    /**
     * Filled on the main looper by the receiver that setAsSound registers.
     */
    private final ArrayList<Intent> received = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setsARemoteFileAsTheRingtone() throws Exception {
        Intent answer = setAsSound("/audio/ring.wav");

        assertEquals(BASE + ".RINGTONE_SET", answer.getAction());
        // Reads the system ringtone setting, which the service is expected to have changed.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(answer.getStringExtra(BASE + ".RINGTONE_URI"), String.valueOf(uri));
        // The DATA column holds the file path of the media row the URI names.
        Cursor row = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        // The stub serves every /audio/ path as a two-second tone, 44 + 16000 = 16044 bytes.
        assertTrue(file.length() > 0);
    }

    @Test
    public void reportsAMissingFile() throws Exception {
        // /missing/ is not a path the stub serves, so it answers 404.
        assertEquals(BASE + ".ERROR", setAsSound("/missing/ring.wav").getAction());
    }

    private Intent setAsSound(String path) throws Exception {
        StubServer.start();
        IntentFilter filter = new IntentFilter(BASE + ".RINGTONE_SET");
        filter.addAction(BASE + ".ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(BASE + ".AUDIO_ITEM", new AudioItem(StubServer.url(path), "Ring", "", AudioItem.Type.FILE));
        intent.putExtra(BASE + ".AUDIO_FOLDER", "");
        intent.putExtra(BASE + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // startCommand(0, 1) delivers the intent given to buildService, with flags 0 and start id
        // 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // At most 200 rounds of 25 ms, about 5 s, idling the main looper where the local broadcast
        // is delivered.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is expected, never both RINGTONE_SET and ERROR.
        assertEquals(1, received.size());
        return received.get(0);
    }
}
