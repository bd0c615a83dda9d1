/*
 * Stand-in for the image editor library's ImageEditorIntentBuilder, which no reachable registry
 * serves. It holds only what MainActivity calls: the feature switches are accepted and ignored,
 * since the stand-in editor has no tools, and build() returns the Intent that starts
 * EditImageActivity with the source and output paths.
 */
package iamutkarshtiwari.github.io.ananas.editimage;

import android.content.Context;
import android.content.Intent;

public class ImageEditorIntentBuilder {
    static final String SOURCE_PATH = "source_path";
    static final String OUTPUT_PATH = "output_path";

    private final Context context;
    private final String sourcePath;
    private final String outputPath;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        this.context = context;
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
    }

    public ImageEditorIntentBuilder withAddText() {
        return this;
    }

    public ImageEditorIntentBuilder withPaintFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withFilterFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withRotateFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withCropFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withBrightnessFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withSaturationFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withBeautyFeature() {
        return this;
    }

    public ImageEditorIntentBuilder withStickerFeature() {
        return this;
    }

    /**
     * The portrait flag is dropped, whereas the library's builder passes it on so that the editor
     * locks its orientation.
     */
    public ImageEditorIntentBuilder forcePortrait(boolean portrait) {
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(SOURCE_PATH, sourcePath);
        intent.putExtra(OUTPUT_PATH, outputPath);
        return intent;
    }
}
