package com.calrovio.dragonballheroesringtones;

import android.net.Uri;

import java.io.File;

/**
 * Checks that a local track, given as a path or a file URL, can be read. Local tracks have no
 * stream status, so a readable track completes with the default status and an unreadable one
 * with null.
 */
/* package */final class FileMetadataTask extends TrackInfoTask<String> {

    /* package */FileMetadataTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        String path = urls[0];
        if (path != null && path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        // A null path or an unreadable file completes with null.
        return path != null && new File(path).canRead() ? StreamStatus.getDefault() : null;
    }

}
