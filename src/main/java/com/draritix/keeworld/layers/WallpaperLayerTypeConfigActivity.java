/*
 * An activity that sets where the wallpaper layer named by the intent's layer id gets its image:
 * the theme, the system wallpaper, or a custom picture. It shows a three-item dialog. The first
 * two choices store the type in the layer's preferences, delete the layer's saved image file, ask
 * the layer type to reconfigure and finish. The third opens a content chooser. Its result is
 * decoded, saved as a private JPEG named "image" plus the layer id, and only then marked as the
 * image type.
 */
package com.draritix.keeworld.layers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.KeeworldApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WallpaperLayerTypeConfigActivity extends Activity
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private KeeworldApplication mApp;
    private Layer layer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (KeeworldApplication)getApplication();

        // The extra defaults to -1 when absent. If no layer is found, the activity finishes before
        // any dialog is needed.
        layer = mApp.getLayer(getIntent().getLongExtra("com.draritix.keeworld.layer.id", -1));
        if(layer == null)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id is only passed on to onCreateDialog, which ignores it and always builds the same
        // chooser.
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.wallpaperlayertype_wallpapertype)
                .setItems(R.array.wallpaperlayertype_choices, this)
                .setOnCancelListener(this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = layer.getPreferences();

        switch(which) {
        case 0:
            prefs.edit().putInt(WallpaperLayerType.CONFIG_WALLPAPER_TYPE, WallpaperLayerType.CONFIG_WALLPAPER_TYPE_THEME).commit();
            // The per-layer image only matters for the custom type, so it is removed when
            // switching away; deleteFile just returns false if there is no file.
            mApp.deleteFile("image"+layer.getId());
            // commit writes synchronously, so reconfigure already sees the new type.
            layer.getType().reconfigure();
            finish();
            break;
        case 1:
            prefs.edit().putInt(WallpaperLayerType.CONFIG_WALLPAPER_TYPE, WallpaperLayerType.CONFIG_WALLPAPER_TYPE_SYSTEM).commit();
            mApp.deleteFile("image"+layer.getId());
            layer.getType().reconfigure();
            finish();
            break;
        case 2: // Custom Image
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 1 is the one onActivityResult checks; the activity stays open until the
            // pick returns.
            startActivityForResult(Intent.createChooser(intent, null), 1);
            break;
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Backing out of the dialog leaves the stored type and image file unchanged.
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request skips straight to finish with nothing changed.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The old image file stays until a pick decodes: openFileOutput then overwrites it.
            BufferedInputStream input = null;
            BufferedOutputStream output = null;
            try {
                input = new BufferedInputStream(getContentResolver().openInputStream(data.getData()), 1024);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                // RGB_565 keeps 2 bytes per pixel instead of 4, and dithering smooths the banding
                // this causes; a 1080x1920 picture takes about 4.1 MB rather than 8.3 MB.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap backgroundBitmap = BitmapFactory.decodeStream(input, null, options);
                // decodeStream returns null when the content is not a decodable image; the
                // activity then closes with the old type and file intact.
                if (backgroundBitmap == null) {
                    finish();
                    return;
                }

                output = new BufferedOutputStream(openFileOutput("image" + layer.getId(), MODE_PRIVATE), 1024);

                // JPEG at quality 90; compress returns false on failure, which ends here without
                // marking the new type.
                if(!backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)){
                    finish();
                    return;
                }
                // The image type marks the custom image; it is written only once the whole file
                // is, so a failed compress or final write leaves the stored type as it was.
                output.close();
                layer.getPreferences().edit().putInt(WallpaperLayerType.CONFIG_WALLPAPER_TYPE, WallpaperLayerType.CONFIG_WALLPAPER_TYPE_IMAGE).commit();
                layer.getType().reconfigure();
            } catch (FileNotFoundException e) {
                Log.e("keeworld", "Failed to open image for image layer.", e);
            } catch (IOException e) {
                Log.e("keeworld", "Failed to write image for image layer.", e);
            } catch (OutOfMemoryError e) {
                Log.e("keeworld", "Ran out of memory, aborting...", e);
            } finally {
                // Each close is guarded on its own because either stream may still be null when
                // opening failed, and output may already be closed.
                try {
                    input.close();
                } catch(Exception e) {}
                try {
                    output.close();
                } catch(Exception e) {}
            }
        }
        // Reached after success, after any caught error, and for results that were not an accepted
        // pick.
        finish();
    }
}
