// Stand-in for the device's MediaPlayer: Robolectric's plays only media a test described to it;
// this one describes each file it is given with its real duration, read by Debian's ffprobe.
package com.weldetia.android.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer extends org.robolectric.shadows.ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        // Probes uri.getPath() as a file, whereas MediaPlayer also opens content URIs.
        addMediaInfo(DataSource.toDataSource(context, uri),
                new MediaInfo(MediaTools.durationMillis(MediaTools.probe(uri.getPath())), 0));
        super.setDataSource(context, uri);
    }
}
