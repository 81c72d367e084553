package com.syledex.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Image picker fragment
 */
public class ImagePickerFragment extends Fragment {
    /**
     * Listener interface for when an image is picked by the user.
     */
    public interface OnImagePickedListener {
        /**
         * Called when an image has been selected.
         *
         * @param bitmap The loaded {@link Bitmap} representing the selected image, or null on failure.
         */
        void onImagePicked(Bitmap bitmap);
    }

    private OnImagePickedListener pickedListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the 1001 request started in onCreate is handled. A cancel
        // or null data calls no listener and leaves the fragment in place.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            // loadBitmap returns null on failure, and that null is passed on to the listener as it
            // is.
            Bitmap bitmap = loadBitmap(data.getData());
            if (pickedListener != null) {
                pickedListener.onImagePicked(bitmap);
            }
            // The fragment removes itself only after a picked image has been delivered.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gallery opens as soon as the fragment is created, so the listener should be set
        // before the result comes back.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    /**
     * Set up the listener for when the image will be picked
     * @param listener that will be notified about image picked
     */
    public void setOnImagePickedListener(OnImagePickedListener listener) {
        this.pickedListener = listener;
    }

    /**
     * Any exception while reading the image is logged and turned into a null return.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            Log.e("ImagePickerFragment", "Error loading bitmap from URI", e);
            return null;
        }
    }
}
