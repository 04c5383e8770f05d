/*
 * Handles the user's code image: downloads it with Glide, saves it as a PNG under the app's
 * external Pictures directory, and shares it through a FileProvider URI. The saved path is written
 * back onto the User and persisted. cacheCode must have succeeded before shareUserCode is called.
 * Also opens the app's store page.
 */
package com.gallanor.frankchat.controller.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.gallanor.R;
import com.gallanor.frankchat.model.vos.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FrankAppUtils {

    /**
     * Width and height in pixels requested from Glide for the downloaded code image.
     */
    public static final int IMAGE_DIMEN = 1024;

    /**
     * Each call creates a new uniquely named file. createTempFile needs user.code to be at least
     * three characters, and a missing user throws.
     */
    public static void saveCodeToFile(Context ctx, @NonNull Bitmap bitmap) throws IOException {
        User user = User.getUser(ctx);
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                user.code,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );
        OutputStream fOut = new BufferedOutputStream(new FileOutputStream(image));
        // Only this ARGB_8888 copy is recycled after writing, so the caller's bitmap stays usable.
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.flush();
        fOut.close();
        bitmap.recycle();
        user.localCodeImagePath = image.getPath();
        user.save(ctx);
    }

    public static void cacheCode(final Context ctx) {
        User user = User.getUser(ctx);

        // Downloads only when no path was saved or the saved file has since been deleted.
        if (user != null && (user.localCodeImagePath == null ||
                !new File(user.localCodeImagePath).exists())) {
            Glide.with(ctx).asBitmap().apply(new RequestOptions()
                    .format(DecodeFormat.PREFER_ARGB_8888))
                    .load(user.codeUrl)
                    .into(new SimpleTarget<Bitmap>(IMAGE_DIMEN, IMAGE_DIMEN) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<?
                                super Bitmap> transition) {
                            // Save failures are only printed, so the path stays unset and the next
                            // cacheCode call retries.
                            try {
                                saveCodeToFile(ctx, resource);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    public static void shareUserCode(Context context) {
        // Step 1: Get user cache image
        User user = User.getUser(context);
        // Requires a prior successful save: a null path makes new File throw.
        File file = new File(user.localCodeImagePath);

        // The authority is the package name, so it must match the FileProvider declared in the
        // manifest.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);

        // Step 2: Create share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_code)));
    }

    public static void goToAppPage(Context context) {
        try {
            // Tries the store app first and falls back to the web URL when nothing handles the
            // market scheme.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=" + context.getPackageName())));
        }
    }

}
