package com.calrovio.dragonballheroesringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Checks that a bundled track has data and closes its descriptor. Bundled tracks have no stream
 * status, so a readable track completes with the default status and an unreadable one with null.
 */
/* package */final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    /* package */AssetMetadataTask(final TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStatus doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is checked.
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            // UNKNOWN_LENGTH (-1) means the data runs to the end of the file.
            return descriptor.getLength() != 0 ? StreamStatus.getDefault() : null;
        } finally {
            // Closed in finally, so the descriptor is released even when getLength throws.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

}
