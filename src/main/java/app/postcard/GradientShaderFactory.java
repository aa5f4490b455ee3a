/*
 * Builds a LinearGradient for a ShapeDrawable whenever the shape is resized, choosing one of two
 * designs by kind. Kind 0 casts the source to CameraModeBar and runs a pink into white (-1). Any
 * other kind casts it to CameraModeSheetController and blends two dark grays between fixed stops.
 * Each gradient starts at a fixed fraction of the width and height and scales its end offset by
 * the shape size. A source of the wrong type for its kind fails with ClassCastException on the
 * first resize.
 */
package app.postcard;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import app.camera6.CameraModeSheetController;

public final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {

    public final int kind;
    public final Object source;
    public GradientShaderFactory(Object source, int kind) {
        super();
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Shader resize(int width, int height) {
        int kind = this.kind;
        Object source = this.source;
        // The default branch is written first, but case 0 still matches kind 0 regardless of
        // order.
        switch (kind) {
            default:
                CameraModeSheetController controller = ((CameraModeSheetController) source);
                int[] sheetColors = new int[]{Color.rgb(37, 37, 42), Color.rgb(58, 58, 58)};
                // The first gray holds until 21% along the gradient line and the second from 84%
                // on, blending in between.
                float[] sheetStops = new float[]{0.21F, 0.84F};
                // getClass forces a null check, so a null source throws NullPointerException here.
                controller.getClass();
                float sheetStartX = 0.12F * (float) width;
                float sheetStartY = 0.12F * (float) height;
                // For a 100 by 100 shape, sheetScale = 1 / (2 * 0.43282548 / 10000) ≈ 11552. The
                // end point is then 12 + 0.65789473 * 11552 / 100 ≈ 88 on both axes.
                float sheetScale = 1.0F / (0.43282548F / ((float) height * (float) height) + 0.43282548F / ((float) width * (float) width));
                return new LinearGradient(sheetStartX, sheetStartY, sheetStartX + 0.65789473F * sheetScale / (float) width, sheetStartY + 0.65789473F * sheetScale / (float) height, sheetColors, sheetStops, Shader.TileMode.CLAMP);
            case 0:
                CameraModeBar bar = ((CameraModeBar) source);
                int[] barColors = new int[]{Color.rgb(255, 134, 155), -1};
                bar.getClass();
                float barWidth = (float) width;
                float barHeight = (float) height;
                // For a 100 by 100 shape, barScale = 1 / ((0.5032783 + 0.20614278) / 10000) ≈
                // 14096, which puts the end point at about (18 + 64, 0 + 100).
                float barScale = 1.0F / (0.5032783F / (barHeight * barHeight) + 0.20614278F / (barWidth * barWidth));
                float barStartX = 0.18F * barWidth;
                float barStartY = 0.0F * barHeight;
                // With null stops the two colors spread evenly from start to end, and CLAMP
                // repeats the edge colors beyond them.
                return new LinearGradient(barStartX, barStartY, 0.4540295F * barScale / barWidth + barStartX, 0.7094211F * barScale / barHeight + barStartY, barColors, null, Shader.TileMode.CLAMP);
        }
    }
}
