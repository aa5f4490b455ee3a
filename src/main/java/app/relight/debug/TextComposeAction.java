/*
 * Restart lambda behind three composables. Mode 0 replays a magic settings toggle row, mode 1 a
 * gallery material card, and mode 2 an update action button. Each constructor sets the mode and
 * fills the Object slots content and extra with the types its branch casts back to. Adding a mode
 * means keeping that constructor and branch pairing.
 */
package app.relight.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import pelnerex.gallery.PlayMaterial;
import app.postcard.AppVersionUpdateContentKt;
import app.postcard.GalleryWidgetsKt;

public final class TextComposeAction implements Function2 {
    public final int mode;
    public final String text;
    /**
     * Holds a String label, a PlayMaterial or a Function0, depending on mode.
     */
    public final Object content;
    public final boolean enabled;
    public final boolean visible;
    /**
     * Holds a Function1, a Function0 or a Modifier, depending on mode.
     */
    public final Object extra;
    public final int changeFlags;

    /**
     * Mode 0: the second string goes into content and the Function1 into extra.
     */
    public TextComposeAction(String str, String str2, boolean z, boolean z2, Function1 extra, int i) {
        this.mode = 0;
        this.text = str;
        this.content = str2;
        this.enabled = z;
        this.visible = z2;
        this.extra = extra;
        this.changeFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The constructors only ever set 0, 1 or 2, so the default branch means mode 2.
        switch (this.mode) {
            case 0:
                String label = (String) this.content;
                Function1 onCheckedChange = (Function1) this.extra;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                MagicSettingsKt.magicToggleDetailRow(this.text, label, this.enabled, this.visible, onCheckedChange, composer, updateChangedFlags);
                return Unit.INSTANCE;
            case 1:
                PlayMaterial material = (PlayMaterial) this.content;
                Function0 onMaterialClick = (Function0) this.extra;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                // The card takes text fourth, after the two booleans, which matches its position
                // in the mode-1 constructor.
                GalleryWidgetsKt.GalleryMaterialCard(material, this.enabled, this.visible, this.text, onMaterialClick, composer2, updateChangedFlags2);
                return Unit.INSTANCE;
            default:
                Function0 confirmAction = (Function0) this.content;
                Modifier modifier = (Modifier) this.extra;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).getClass();
                int updateChangedFlags3 = RecomposeScopeImplKt.updateChangedFlags(this.changeFlags | 1);
                AppVersionUpdateContentKt.UpdateAction(this.text, this.enabled, this.visible, confirmAction, modifier, composer3, updateChangedFlags3);
                return Unit.INSTANCE;
        }
    }

    /**
     * Mode 1: content holds the material and extra the click callback.
     */
    public TextComposeAction(PlayMaterial playMaterial, boolean z, boolean z2, String str, Function0 function0, int i) {
        this.mode = 1;
        this.content = playMaterial;
        this.enabled = z;
        this.visible = z2;
        this.text = str;
        this.extra = function0;
        this.changeFlags = i;
    }

    /**
     * Mode 2: content holds the confirm callback and extra the Modifier.
     */
    public TextComposeAction(String str, boolean z, boolean z2, Function0 function0, Modifier modifier, int i) {
        this.mode = 2;
        this.text = str;
        this.enabled = z;
        this.visible = z2;
        this.content = function0;
        this.extra = modifier;
        this.changeFlags = i;
    }
}
