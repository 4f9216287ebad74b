/*
 * Handles one request at a time on a worker thread: it copies the track named by the AudioItem
 * extra, from the app's assets or a local file, into the shared folder for the requested sound
 * type, registers the copy in the media store and sets it as the system default. The steps run in
 * that order because the default is set through the media store uri of the copy. Every outcome,
 * success or any IOException or RuntimeException on the way, ends as exactly one local broadcast,
 * RINGTONE_SET or ERROR with the exception text.
 */
package com.calrovio.dragonballheroesringtones;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.sampledev.dragonballheroesringtones.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            // A missing AudioItem extra fails in copyToPublicFolder with a NullPointerException
            // and is reported as ERROR like any other failure.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Without a type extra the copy becomes the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyToPublicFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The call returns quietly when it refuses the sound (e.g. not an audio type).
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Cannot make " + file.getName() + " the default sound");
            }
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // toString keeps the exception class name, so the message has text even when
            // getMessage is null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        InputStream in;
        if (item.isAsset()) {
            String path = item.url;
            // Asset urls are relative to the given folder: folder "sounds" and url "a.mp3" open
            // the asset "sounds/a.mp3"; a null or empty folder opens the url as given.
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            // A plain path or a file:// URI.
            in = new FileInputStream(Uri.parse(item.url).getPath());
        }
        // The copy keeps the last segment of the url as its name, so setting the same track again
        // overwrites the earlier copy.
        File file = new File(dir, new File(item.url).getName());
        // in was opened before the try and is taken over as a resource here, so it is closed even
        // when the output file cannot be created.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.US));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag matching the requested type is set true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The external or internal audio table is chosen from the path of the copy.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Replaces the row of an earlier copy of the same file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // insert returns null when the provider rejects the row, which ends the request as ERROR.
        if (uri == null) {
            throw new IOException("Cannot add " + path + " to the media store");
        }
        return uri;
    }
}
