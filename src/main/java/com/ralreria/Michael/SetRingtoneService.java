/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from extras and copies the track's bytes into the public folder for that type. It
 * then replaces any MediaStore row for that path with a new one and sets the new uri as the system
 * default for the type. Success, and any IOException or runtime failure, each end in a single
 * local broadcast, so the sender always hears back.
 */
package com.ralreria.Michael;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the public folder of
 * that sound type, registers it with the MediaStore and makes it the default for the type. It
 * reports back with RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ralreria.Michael.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copyTrack(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
            // Exactly one of the three flags is true for the three RingtoneManager types; any
            // other type leaves all three false while the file goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A copy set before under the same name is registered anew, not twice.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
            // A null uri means the provider refused the row, and it is turned into IOException so
            // that the error broadcast goes out.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file.getPath());
            }
            // On newer Android this call needs permission to write system settings; a
            // SecurityException from it is caught below and reported as an error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
        }
        // An intent carrying the default category matches only filters that list that category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset, the downloaded copy or the remote file into the public Ringtones,
     * Notifications or Alarms folder, under the name the track has at its location.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types pick their own folders; every other type goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the track's uri, so setting the same track
        // again overwrites the earlier copy.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                Uri.parse(item.uri).getLastPathSegment());
        target.getParentFile().mkdirs();
        // Sources are tried in order: the asset in the playlist folder, then a downloaded copy,
        // then the network.
        String downloadedCopy = item.isAsset() ? null : AudioService.getDownloadedCopy(item);
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        } else if (downloadedCopy != null) {
            in = new FileInputStream(downloadedCopy);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int status = connection.getResponseCode();
            // A non-200 answer disconnects at once, because the finally block below is not reached
            // on this path.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(item.uri + " answered " + status);
            }
            in = connection.getInputStream();
        }
        // Both streams close on every path, and any connection is disconnected after them.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }

    private static String getMimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "audio/mpeg";
    }
}
