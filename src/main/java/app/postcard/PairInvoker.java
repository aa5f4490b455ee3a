/*
 * Zero-argument callback that binds a deck and a card and, when invoked, passes both to the stored
 * two-argument action and returns Unit.
 */
package app.postcard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import pelnerex.gallery.PlayMaterial;
import pelnerex.gallery.PlayMaterialTheme;

public final class PairInvoker implements Function0 {
    public final PlayMaterialTheme deck;
    public final PlayMaterial card;
    public final Function2 action;

    public PairInvoker(Function2 action, PlayMaterialTheme deck, PlayMaterial card) {
        this.action = action;
        this.deck = deck;
        this.card = card;
    }

    @Override
    public final Object invoke() {
        this.action.invoke(deck, card);
        return Unit.INSTANCE;
    }
}
