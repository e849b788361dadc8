// Stand-in for Google Play services Maps: MapStyleOptions, a JSON map style, here read from a
// raw resource. The stand-in map keeps it but draws no styled tiles.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream input = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new MapStyleOptions(output.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException ex) {
            throw new Resources.NotFoundException("failed to read map style resource " + resourceId);
        }
    }
}
