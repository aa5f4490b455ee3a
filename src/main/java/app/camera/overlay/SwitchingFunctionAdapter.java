package app.camera.overlay;

import android.view.SurfaceView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.colorspace.ColorSpaces;
import androidx.compose.ui.graphics.colorspace.DoubleFunction;
import androidx.compose.ui.graphics.colorspace.Rgb;
import androidx.compose.ui.text.AnnotatedString;
import androidx.compose.ui.text.TextInclusionStrategy;
import androidx.compose.ui.text.input.TransformedText;
import androidx.compose.ui.text.input.VisualTransformation;
import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;
import androidx.media3.common.DebugViewProvider;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.audio.DefaultGainProvider;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.video.FrameWriter;
import androidx.media3.common.video.SurfaceHolderFrameWriter;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp3.Mp3Extractor;

import app.camera.session.Cancelable;

import java.lang.reflect.Constructor;

/**
 * Dispatches to one of several library callbacks, selected by kind.
 */
public final class SwitchingFunctionAdapter implements DoubleFunction, TextInclusionStrategy, VisualTransformation, Interpolator, DebugViewProvider, ListenerSet.Event, DefaultGainProvider.FadeProvider, FrameWriter.Info, CacheKeyFactory, BundledChunkExtractor.ManifestFormatMerger, DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Id3Decoder.FramePredicate, Cancelable {

    /**
     * Each interface method checks only its own kind values, and any other kind falls through to
     * that method's default branch; for example, kind 8 passed to invoke(double) calls Rgb.h.
     */
    public final int kind;

    public SwitchingFunctionAdapter(final int kind) {
        this.kind = kind;
    }

    @Override
    public final double invoke(final double x) {
        // Kinds 1 and 2 are special; every other kind uses the default.
        switch (kind) {
            case 1:
                return ColorSpaces.a(x);
            case 2:
                return ColorSpaces.b(x);
            default:
                return Rgb.h(x);
        }
    }

    @Override
    public final boolean isIncluded(final Rect srcBounds, final Rect r) {
        // Kinds 4 and 5 are special; every other kind uses the default.
        switch (kind) {
            case 4:
                return TextInclusionStrategy.Companion.c(srcBounds, r);
            case 5:
                return TextInclusionStrategy.Companion.a(srcBounds, r);
            default:
                return TextInclusionStrategy.Companion.b(srcBounds, r);
        }
    }

    @Override
    public final TransformedText filter(final AnnotatedString text) {
        // Ignores kind.
        return VisualTransformation.Companion.a(text);
    }

    @Override
    public final float getInterpolation(final float input) {
        // Kinds 8 to 13 are special; every other kind uses the default.
        switch (kind) {
            case 8:
                return Transition.a(input);
            case 9:
                return Transition.h(input);
            case 10:
                return Transition.f(input);
            case 11:
                return Transition.e(input);
            case 12:
                return Transition.c(input);
            case 13:
                return Transition.g(input);
            default:
                return Transition.b(input);
        }
    }

    /**
     * Throws ClassCastException if the listener is not a Player.Listener.
     */
    @Override
    public final void invoke(final Object l) {
        ((Player.Listener) l).onRenderedFirstFrame();
    }

    /**
     * Deliberately does nothing, so cancelling has no effect.
     */
    @Override
    public final void cancel() {
    }

    @Override
    public final SurfaceView getDebugPreviewSurfaceView(final int width, final int height) {
        return DebugViewProvider.a(width, height);
    }

    @Override
    public final float getGainFactorAt(final long targetPlaybackPositionUs, final long fadeDurationUs) {
        // Kinds 17 to 19 are special; every other kind uses the default.
        switch (kind) {
            case 17:
                return DefaultGainProvider.d(targetPlaybackPositionUs, fadeDurationUs);
            case 18:
                return DefaultGainProvider.c(targetPlaybackPositionUs, fadeDurationUs);
            case 19:
                return DefaultGainProvider.b(targetPlaybackPositionUs, fadeDurationUs);
            default:
                return DefaultGainProvider.a(targetPlaybackPositionUs, fadeDurationUs);
        }
    }

    @Override
    public final String buildCacheKey(final DataSpec dataSpec) {
        return CacheKeyFactory.b(dataSpec);
    }

    @Override
    public final Format merge(final Format primaryFormat, final Format manifestFormat) {
        return BundledChunkExtractor.ManifestFormatMerger.c(primaryFormat, manifestFormat);
    }

    @Override
    public final Constructor getConstructor() {
        // Only kind 24 is special.
        switch (kind) {
            case 24:
                return DefaultExtractorsFactory.b();
            default:
                return DefaultExtractorsFactory.c();
        }
    }

    /**
     * The target takes timeUs before format, so keep this argument order.
     */
    @Override
    public final boolean isSupported(final Format format, final long timeUs) {
        return SurfaceHolderFrameWriter.b(timeUs, format);
    }

    @Override
    public final boolean evaluate(final int id1, final int id2, final int id3, final int length, final int position) {
        // Kinds 26 and 27 use Id3Decoder; every other kind uses Mp3Extractor.
        switch (kind) {
            case 26:
                return Id3Decoder.a(id1, id2, id3, length, position);
            case 27:
                return Id3Decoder.b(id1, id2, id3, length, position);
            default:
                return Mp3Extractor.c(id1, id2, id3, length, position);
        }
    }
}
