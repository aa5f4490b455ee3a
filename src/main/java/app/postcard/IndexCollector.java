/*
 * Flow collector that receives a list of numbers per emission and treats each as an index into the
 * deck's materials. It calls onSelect with the deck and the material for each valid index.
 * getOrNull returns null for negative or out-of-range indices, so those are skipped. Each emission
 * completes without suspending and returns Unit.
 */
package app.postcard;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.FlowCollector;

import pelnerex.gallery.PlayMaterial;
import pelnerex.gallery.PlayMaterialTheme;

public final class IndexCollector implements FlowCollector {
    public final PlayMaterialTheme deck;
    public final Function2 onSelect;

    public IndexCollector(PlayMaterialTheme deck, Function2 onSelect) {
        this.deck = deck;
        this.onSelect = onSelect;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        for (Number number : (List<Number>) obj) {
            int index = number.intValue();
            PlayMaterialTheme p = this.deck;
            PlayMaterial l = (PlayMaterial) CollectionsKt.getOrNull(p.materials, index);
            if (l != null) {
                this.onSelect.invoke(p, l);
            }
        }
        return Unit.INSTANCE;
    }
}
