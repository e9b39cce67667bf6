// Stand-in for the ImagePicker library, which no registry serves: asks for an image from the
// gallery or the camera through a chooser, and decodes the picked image from the result.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public final class ImagePicker {

    public static final int PICK_IMAGE_ID = 234;

    private ImagePicker() {
    }

    /**
     * Starts a chooser for an image; the answer comes to the activity's onActivityResult with
     * PICK_IMAGE_ID.
     */
    public static void pickImage(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(pick, "Choose an image");
        // Without EXTRA_OUTPUT the camera hands back a small bitmap in the "data" extra.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
        activity.startActivityForResult(chooser, PICK_IMAGE_ID);
    }

    /**
     * The picked image, or null when the result is for another request, was cancelled or holds
     * no readable image.
     */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_ID || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri != null) {
            return decode(context, uri);
        }
        Bundle extras = data.getExtras();
        Object thumbnail = extras == null ? null : extras.get("data");
        return thumbnail instanceof Bitmap ? (Bitmap) thumbnail : null;
    }

    private static Bitmap decode(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The image is decoded at full size and not rotated, unlike the library, which scales
            // it down and turns it upright.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
