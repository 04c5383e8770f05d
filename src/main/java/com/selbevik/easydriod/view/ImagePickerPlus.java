/*
 * Builds a chooser that offers each gallery app and, when a camera app exists, each camera app set
 * to capture into a new file, then post-processes the chosen image. Two fields carry state between
 * calls: mCurrentPhotoPath, the local file path read by the decode, resize, gallery-scan and EXIF
 * methods, and photoURI, the content URI read by rotation handling. getChooserIntent sets both
 * when it creates the capture file, and setPhotoURI and setCurrentPhotoPath let a caller point
 * them at another image. adaptRotationAndSize rewrites the image into a fresh file and moves both
 * fields to it.
 */
package com.selbevik.easydriod.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.selbevik.easydroid.R;

public class ImagePickerPlus {

    public static final String EXT = "jpg";
    public static final String SUFFIX = "." + EXT;
    public static final int DEFAULT_WIDTH = 1080;
    private static final String TAG = "ImagePickerPlus";
    private Context mContext;
    private String mFileId;
    private Uri photoURI;
    private String mCurrentPhotoPath;

    public ImagePickerPlus(Context context, String fileId) {
        mContext = context.getApplicationContext();
        // Left-pads the id with zeros to ten characters for use as the temp-file prefix, e.g. "42"
        // becomes "0000000042"; spaces inside the id also turn into zeros, and ids longer than ten
        // characters are kept whole.
        mFileId = String.format("%10s", fileId).replace(' ', '0');
    }

    public Intent getChooserIntent() {

        List<Intent> intents = new ArrayList<>();

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intents = addIntentsToList(mContext, intents, galleryIntent);

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent

        if (captureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The FileProvider authority is the package name, so the app must declare a
                // provider with that authority; photoURI keeps the URI for later rotation
                // handling.
                photoURI = FileProvider.getUriForFile(mContext,
                        mContext.getPackageName(),
                        photoFile);
                captureIntent.putExtra("return-data", true);
                // With EXTRA_OUTPUT set, the camera app writes the full image to the file at
                // mCurrentPhotoPath.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intents = addIntentsToList(mContext, intents, captureIntent);
            }
        }

        Intent result = null;
        if (intents.size() > 0) {
            // The last collected intent becomes the chooser's main target and the rest are passed
            // as initial choices; camera intents are added last, so a camera app is the main
            // target when one exists. With no handler at all the method returns null.
            result = Intent.createChooser(intents.remove(intents.size() - 1), mContext.getString(R.string.label_pick_image));
            result.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
        }

        return result;
    }

    /**
     * Queries the activities for the intent and appends one copy per activity, each restricted to
     * that activity's package; the list passed in is changed and returned.
     */
    private List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    private File createImageFile() throws IOException {
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts random characters between the zero-padded id and ".jpg", so each
        // call makes a new file in the app's external pictures directory, and mCurrentPhotoPath
        // then points to it.
        File image = File.createTempFile(mFileId, SUFFIX, storageDir);

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Reads only the bounds first, then decodes with a sample size equal to the smaller
     * whole-number ratio of original to requested size. For a 4000x3000 file and a 1000x1000
     * request the ratios are 4 and 3, so sample size 3 is used, which the decoder rounds down to a
     * power of two; a ratio of 0 for a smaller file is treated as 1. Both requested sizes must be
     * non-zero or the integer division throws.
     */
    public Bitmap getDecodedBitmap(int defaultWidth, int defaultHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        int scale = Math.min(originalWidth / defaultWidth, originalHeight / defaultHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPurgeable = true;

        return BitmapFactory.decodeFile(mCurrentPhotoPath, options);
    }

    /**
     * Asks the media scanner to index the file at mCurrentPhotoPath so gallery apps list it.
     */
    public void addToGallery() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Resolves a content URI string to the file path in the MediaStore DATA column, querying on
     * the calling thread; when no cursor or no row comes back, the input string is returned
     * unchanged.
     */
    public String getGalleryImageAdaptedPath(String uriStr) {
        final Uri contentUri = Uri.parse(uriStr);
        final String[] proj = {MediaStore.Images.Media.DATA};
        final CursorLoader cursorLoader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        final Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                final String result = cursor.getString(column_index);
                cursor.close();
                return result;
            }
            cursor.close();
        }

        return uriStr;
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        mCurrentPhotoPath = currentPhotoPath;
    }

    public Uri getPhotoURI() {
        return photoURI;
    }

    public void setPhotoURI(Uri photoURI) {
        this.photoURI = photoURI;
    }

    /**
     * Scales the image at mCurrentPhotoPath by width alone, keeping the aspect ratio and never
     * enlarging: with maxSize 1080 a 4320x3240 image gets scale 0.25 and becomes 1080x810, while
     * an image 800 wide keeps scale 1. The result is stored through saveNewBitmap, whose path or
     * null is returned.
     */
    public String resizeFile(int maxSize) {
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scale = (float) maxSize / width;
        if (scale > 1)
            scale = 1;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        String path = saveNewBitmap(resizedBitmap);

        // saveNewBitmap recycles the resized copy, so only the decoded original is released here.
        bitmap.recycle();
        return path;
    }

    @Nullable
    public String saveNewBitmap(Bitmap bitmap) {
        try {
            File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File file = File.createTempFile(String.valueOf(Short.MAX_VALUE), SUFFIX, storageDir);

            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

            os.flush();
            os.close();

            bitmap.recycle();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the image at photoURI, rotates it by the angle from EXIF for camera shots or from the
     * MediaStore orientation column for gallery picks, and writes it as quality-70 JPEG into a new
     * file. On success photoURI and mCurrentPhotoPath refer to that file, also when no rotation
     * was needed. The bitmaps are released in the finally blocks.
     */
    public void adaptRotationAndSize(boolean fromCamera) {
        Bitmap source = null;
        int rotation = getRotation(fromCamera);

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = null;

            try {
                source = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), photoURI);
                rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

                File image = createImageFile();
                photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName(), image);

                FileOutputStream out = new FileOutputStream(image);
                rotated.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (source != null)
                    source.recycle();
                if (rotated != null)
                    rotated.recycle();
            }
        } else {

            try {
                source = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), photoURI);

                File image = createImageFile();
                photoURI = FileProvider.getUriForFile(mContext, mContext.getPackageName(), image);

                FileOutputStream out = new FileOutputStream(image);
                source.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (source != null)
                    source.recycle();
            }
        }
    }

    /**
     * Maps the EXIF orientation of the file at mCurrentPhotoPath to degrees; only the three plain
     * rotation values are recognised, so normal, mirrored or missing orientations and any read
     * error give 0.
     */
    private int getRotationFromCamera() {
        int rotate = 0;
        try {
            mContext.getContentResolver().notifyChange(photoURI, null);
            ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Reads the orientation column for photoURI; the result stays 0 when the query fails or
     * returns no row, and the cursor is closed either way.
     */
    private int getRotationFromGallery() {
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        int rotation = 0;
        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(photoURI, orientationColumn, null, null, null);
            if (cur != null && cur.moveToFirst())
                rotation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cur != null)
            cur.close();

        return rotation;
    }

    private int getRotation(boolean fromCamera) {
        int rotation = fromCamera ? getRotationFromCamera() : getRotationFromGallery();

        Log.d(TAG, "Image rotation: " + rotation);
        return rotation;
    }
}
