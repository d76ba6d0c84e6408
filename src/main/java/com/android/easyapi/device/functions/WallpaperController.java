/*
 * Sets and reads the device wallpaper through WallpaperManager, from a drawable, a bitmap or an
 * image file, and can save the current wallpaper to a file as PNG. Setters log an IOException and
 * return false. The saver logs any exception and returns null.
 */
package com.android.easyapi.device.functions;


import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.android.easyapi.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperController implements DeviceFunction {

    private WallpaperManager wallpaperManager;
    private Context context;

    public WallpaperController(Context context) {
        this.context = context;
        wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
    }

    public boolean setWallpaperDrawable(BitmapDrawable drawable) {
        // Unwraps the drawable and reuses setWallpaperBitmap, so it has the same
        // false-on-IOException result.
        return setWallpaperBitmap(drawable.getBitmap());
    }

    public boolean setWallpaperBitmap(Bitmap image) {
        try {
            wallpaperManager.setBitmap(image);
            return true;
        } catch (IOException e) {
            LogUtils.logException(e);
            return false;
        }
    }

    public boolean setWallpaperStream(File file) {

        try (FileInputStream in = new FileInputStream(file)) {
            // From API 24 one call sets both the home and the lock screen, with no crop hint and
            // backup allowed. Older versions use the single-argument setStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wallpaperManager.setStream(in, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
            } else {
                wallpaperManager.setStream(in);
            }
            return true;
        } catch (IOException e) {
            LogUtils.logException(e);
            return false;
        }

    }

    public Drawable getWallpaperDrawable(){
        return WallpaperManager.getInstance(context).getDrawable();
    }

    public File saveWallpaperToFile(File file){

        Bitmap bitmap;
        try {
            // Casts the current wallpaper drawable to BitmapDrawable. Any exception from here on,
            // including a failed cast, is caught below and gives null.
            bitmap = ((BitmapDrawable) wallpaperManager.getDrawable()).getBitmap();

            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            LogUtils.logException(e);
            return null;
        }

        return file;
    }

}
