/*
 * Reads the fixed 128-byte trailer of an asset and hands it to TrackMetadata.parse, on the
 * background thread that InfoLookupTask provides.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ID3v1 tag of a bundled asset from its last 128 bytes. Result a TrackMetadata, or
 * null when the asset has no tag; error -3 when it cannot be read.
 */
public class AssetInfoTask extends InfoLookupTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoLookupCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        // try-with-resources closes the descriptor even on the early return, so the task owns the
        // descriptor it is given.
        try (AssetFileDescriptor afd = fds[0]) {
            if (afd.getLength() < 128) {
                return null;
            }
            FileInputStream in = new FileInputStream(afd.getFileDescriptor());
            // An asset's descriptor points into a larger file, so the seek adds the start offset:
            // with offset 5000 and length 300 it reads bytes 5172 to 5299.
            in.getChannel().position(afd.getStartOffset() + afd.getLength() - 128);
            byte[] tag = new byte[128];
            new DataInputStream(in).readFully(tag);
            return TrackMetadata.parse(tag);
        } catch (IOException e) {
            // Returned as an Integer rather than TrackMetadata to mark the failure.
            return -3;
        }
    }
}
