/*
 * A boolean condition chosen by an integer kind over one target object. Kind 0 reads a flag on the
 * capture activity. Kind 1 reports whether the default play in a resolved materials catalog has
 * any theme with materials. Any other kind reports whether analytics collection is active. The
 * target must match the type each kind expects, or the cast throws.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import pelnerex.gallery.PlayMaterialCategory;
import pelnerex.gallery.PlayMaterialPlay;
import pelnerex.gallery.PlayMaterialTheme;
import pelnerex.gallery.PlayMaterialsCatalog;

import analytics.sls.ContractLoader;

import app.analytics.QtProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class ConditionSupplier implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public ConditionSupplier(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0: {
                return ((CameraCaptureActivity) this.target).conditionFlag;
            }
            case 1: {
                ContractLoader loader = (ContractLoader) this.target;
                // A null anywhere along the chain (catalog, default play or its categories) ends
                // in false.
                PlayMaterialsCatalog catalog = loader.resolveContract();
                if (catalog != null) {
                    PlayMaterialPlay play = catalog.findDefaultPlay();
                    if (play != null) {
                        List<PlayMaterialCategory> categories = play.getCategories();
                        if (categories != null) {
                            Iterable categoryIterable = (Iterable) categories;
                            // An empty category collection skips straight to false, while an
                            // iterable that is not a Collection is walked anyway because its size
                            // is unknown.
                            if (!(categoryIterable instanceof Collection) || !((Collection) categoryIterable).isEmpty()) {
                                // True as soon as any theme of any category has materials.
                                categoryLoop:
                                for (PlayMaterialCategory category : (Iterable<PlayMaterialCategory>) categoryIterable) {
                                    Iterable themes = (Iterable) category.getThemes();
                                    // Empty theme collections are skipped without creating an
                                    // iterator.
                                    if (themes instanceof Collection && ((Collection) themes).isEmpty()) {
                                        continue;
                                    }

                                    Iterator themeIterator = themes.iterator();
                                    // The loop advances until some theme has a non-empty materials
                                    // collection, and running out of themes moves on to the next
                                    // category. For example, themes with 0, 0 and 3 materials
                                    // return true on the third.
                                    do {
                                        if (!themeIterator.hasNext()) {
                                            continue categoryLoop;
                                        }
                                    } while (((Collection) ((PlayMaterialTheme) themeIterator.next()).materials).isEmpty());

                                    return true;
                                }
                            }
                        }
                    }
                }

                return false;
            }
            default: {
                QtProvider provider = (QtProvider) this.target;
                // Collection counts as active only when the SDK is initialized, collection is
                // enabled and the disable flag is off.
                return provider.sdkInitialized && provider.collectionEnabled && !provider.collectionDisabled;
            }
        }
    }
}
