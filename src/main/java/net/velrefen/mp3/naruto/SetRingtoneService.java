/*
 * Reads the track, playlist folder and sound type from the intent on the IntentService worker
 * thread. It copies the asset's bytes into a new media-store audio entry, makes that entry the
 * default for the type, and then sends one local broadcast, either RINGTONE_SET or ERROR. The
 * entry's flags and its folder both follow the type through directoryFor, so a notification sound
 * lands in the notifications folder flagged IS_NOTIFICATION. Any IOException or RuntimeException
 * along the way, such as a missing asset, becomes the ERROR broadcast carrying the exception's
 * text.
 */
package net.velrefen.mp3.naruto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset track to shared storage, registers it with the media store and makes it the
 * default ringtone, notification sound or alarm. Reports the outcome as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra and broadcast keys. RINGTONE_TYPE and AUDIO_ITEM serve both as request extras
     * and as extras of the RINGTONE_SET reply.
     */
    static final String AUDIO_ITEM = "net.velrefen.mp3.naruto.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "net.velrefen.mp3.naruto.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "net.velrefen.mp3.naruto.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "net.velrefen.mp3.naruto.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "net.velrefen.mp3.naruto.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "net.velrefen.mp3.naruto.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an AUDIO_ITEM extra, item is null. The dereference below then throws
        // NullPointerException, which the catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, so the entry gets IS_RINGTONE and goes to
        // the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Only assets are copied; a track at a URL would have to be downloaded first.
            if (item.isUrl()) {
                throw new IOException("Not an asset: " + item.uri);
            }
            // Keeps the text after the last slash, so "sounds/theme.mp3" gives "theme.mp3". With
            // no slash, lastIndexOf gives -1 and the whole uri is kept.
            String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Same rule as the activity: assets sit under the playlist folder when one is set.
            String assetPath = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true. Any other type sets
            // none of them, while directoryFor still picks the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            try (InputStream in = getAssets().open(assetPath)) {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the app may not write the public folders nor set the file's
                    // path; the media store makes the file in the folder and gives a stream to it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // If the insert fails, out is null. Try-with-resources accepts a null resource
                    // and skips closing it, so the uri check below reports the failure.
                    out = uri != null ? getContentResolver().openOutputStream(uri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // Before Q the row is keyed by the absolute DATA path, and the bytes go
                    // straight to that file.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    out = new FileOutputStream(file);
                }
                try (OutputStream target = out) {
                    if (uri == null) {
                        throw new IOException("Could not add " + fileName + " to the media store");
                    }
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                    // asset.
                    while ((count = in.read(buffer)) > 0) {
                        target.write(buffer, 0, count);
                    }
                }
            }
            // Runs only after both streams are closed, so the new default points at a completely
            // written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = new Intent(RINGTONE_SET);
            result.putExtra(RINGTONE_TYPE, type);
            result.putExtra(AUDIO_ITEM, item);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no permission to write settings).
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Notification and alarm each have their own public folder. Every other value, TYPE_RINGTONE
     * included, gives the ringtones folder.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
