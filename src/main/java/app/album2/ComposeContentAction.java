/*
 * Acts as a Compose restart lambda that redraws one of two parts of the album import preview. Kind
 * 0 redraws the full photo preview screen and any other kind redraws only its top bar. Both pass
 * the same PreviewState and the stored changed flags.
 */
package app.album2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeContentAction
    implements Function2<Composer, Integer, Unit> {

    public final PreviewState content;
    /**
     * The changed-flags value from the original composable call, kept so a recomposition can
     * replay it.
     */
    public final int flags;

    public final int kind;


    public ComposeContentAction(
            PreviewState state, int f, int i) {
        kind = i;
        content = state;
        flags = f;
    }

    @Override
    public final Unit invoke(Composer composer, Integer num) {
        int i = kind;
        Composer c_composer = (Composer) composer;
        num.intValue();
        switch (i) {
            case 0: {
                // The flags get their lowest bit set and go through updateChangedFlags before
                // reuse, the same way in both branches.
                AlbumImportPreviewScreenKt.AlbumImportPhotoPreviewScreen(content,
                    c_composer,
                    RecomposeScopeImplKt.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
            default: {
                final PreviewState state = content;
                final int l = RecomposeScopeImplKt.updateChangedFlags(flags | 1);


                AlbumImportPreviewScreenKt.PreviewTopBar(state, c_composer, l);
                return Unit.INSTANCE;
            }
        }
    }
}
