/*
 * Stand-in for the image editor library's EditImageActivity, a large editing screen that no
 * reachable registry serves. It edits nothing: it saves the source image to the output path as a
 * JPEG, returns RESULT_OK with the extras that the caller reads, and finishes.
 */
package iamutkarshtiwari.github.io.ananas.editimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class EditImageActivity extends Activity {

    public static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sourcePath = getIntent().getStringExtra(ImageEditorIntentBuilder.SOURCE_PATH);
        String outputPath = getIntent().getStringExtra(ImageEditorIntentBuilder.OUTPUT_PATH);
        boolean edited = false;
        Bitmap image = BitmapFactory.decodeFile(sourcePath);
        if (image != null) {
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                // Here edited is true whenever the JPEG write succeeds, even though nothing was
                // changed, whereas the library reports only changes that the user made.
                edited = image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                edited = false;
            }
        }
        Intent result = new Intent();
        result.putExtra(ImageEditorIntentBuilder.SOURCE_PATH, sourcePath);
        result.putExtra(ImageEditorIntentBuilder.OUTPUT_PATH, outputPath);
        result.putExtra("is_image_edited", edited);
        setResult(RESULT_OK, result);
        finish();
    }
}
