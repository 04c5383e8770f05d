/*
 * Adds image picking to the base fragment. startPickingImage first checks camera and write-storage
 * permissions and asks for them if any is missing; otherwise it launches the picker's chooser
 * intent through the activity. When the permission answer arrives and everything is granted,
 * picking restarts with request code 0. onActivityResult decides whether the result came from the
 * camera or the gallery, points the shared ImagePickerPlus at the gallery image if needed, adapts
 * rotation and size, and passes the final path to onImagePicked. The picker is created in
 * onCreate, so picking depends on that having run.
 */
package com.selbevik.easydriod.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.selbevik.easydriod.view.ImagePickerPlus;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class BasePickerFragment extends EasydroidFragment {

    /**
     * Request code for the permission prompt; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    public static final int REQ_CODE_PERMISSION = 32766;
    protected ImagePickerPlus imagePicker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imagePicker = new ImagePickerPlus(getActivity(), String.valueOf(32767));
    }

    /**
     * Gives true only when the fragment has a context and both camera and write storage are
     * granted. Read storage is requested but not checked here.
     */
    protected boolean arePermissionsGranted() {
        if (getContext() == null) {
            return false;
        }

        boolean cameraGranted = ContextCompat.checkSelfPermission(getContext(), CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean writeStorageGranted = ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        return cameraGranted && writeStorageGranted;
    }

    public boolean checkPermission () {
        if (arePermissionsGranted()) {
            return true;
        }

        if (getActivity() == null) {
            return false;
        }

        // Asks for write storage too, which arePermissionsGranted checks. Returns false at once
        // because the answer arrives asynchronously.
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA,
        }, REQ_CODE_PERMISSION);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQ_CODE_PERMISSION) {
            return;
        }

        if (getActivity() == null || !isAdded()) {
            Log.e(TAG, "Fragment is not attached to the activity!");
            return;
        }

        // Checks the permissions again instead of reading grantResults, so a partial grant starts
        // nothing. The caller's request code is not kept, and 0 is used.
        if (arePermissionsGranted()) {
            startPickingImage(0);
        }
    }

    /*
     * Image picking logic
     * */
    protected void startPickingImage(int code) {
        // When permissions are missing, this call only shows the prompt; picking resumes from
        // onRequestPermissionsResult.
        if (checkPermission() && getActivity() != null) {
            Intent chooserIntent = imagePicker.getChooserIntent();
            getActivity().startActivityForResult(chooserIntent, code);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult cancelled! " + requestCode);
            return;
        }
        if (getActivity() == null || !isAdded() || imagePicker == null) {
            Log.e(TAG, "Fragment is not attached to the activity!");
            return;
        }

        // A null intent, a null URI, or a URI string that contains the current photo path counts
        // as a camera result; any other URI is treated as a gallery pick.
        boolean fromCamera = data == null || data.getData() == null || data.getData().toString().contains(imagePicker.getCurrentPhotoPath());

        if (!fromCamera) {
            // For a gallery pick, the picker's path and URI are replaced, so the log lines and
            // onImagePicked below see the gallery image.
            imagePicker.setCurrentPhotoPath(imagePicker.getGalleryImageAdaptedPath(data.getData().toString()));
            imagePicker.setPhotoURI(Uri.parse(data.getData().toString()));
        }
        Log.i(TAG, "Path :- Picked " + imagePicker.getCurrentPhotoPath());
        Log.i(TAG, "Path :- Uri " + imagePicker.getPhotoURI().toString());

        imagePicker.adaptRotationAndSize(fromCamera);
        onImagePicked(requestCode, imagePicker.getCurrentPhotoPath());
    }

    /**
     * Receives the result's request code and the adapted image path; empty by default.
     */
    protected void onImagePicked(int requestCode, String path) {
    }
}
