/*
 * Maps sticker file names to drawable resource ids, built once when the class loads and read
 * through the static map afterwards. A lookup such as retro_sparkle_pack_2_03.png yields that
 * drawable's id, and a name not listed yields null from get.
 */
package app.image;

import ai.ellalin.lumaq.R;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class RetroSparkleAssets {
    /**
     * Filled only in the static block below, so adding an asset means adding a put there.
     */
    public static final Map<String, Integer> assetsByFileName;

    static {
        // The builder keeps insertion order, so iteration follows the puts below, and a repeated
        // key would keep only its last id.
        Map mutableMap = MapsKt.createMapBuilder();
        // For these first nine keys the file name is character_NN while the drawable carries a
        // retro_sparkle_ prefix, so the key is not just the resource name plus .png here.
        mutableMap.put("character_01.png", Integer.valueOf(R.drawable.retro_sparkle_character_01));
        mutableMap.put("character_02.png", Integer.valueOf(R.drawable.retro_sparkle_character_02));
        mutableMap.put("character_03.png", Integer.valueOf(R.drawable.retro_sparkle_character_03));
        mutableMap.put("character_04.png", Integer.valueOf(R.drawable.retro_sparkle_character_04));
        mutableMap.put("character_05.png", Integer.valueOf(R.drawable.retro_sparkle_character_05));
        mutableMap.put("character_06.png", Integer.valueOf(R.drawable.retro_sparkle_character_06));
        mutableMap.put("character_07.png", Integer.valueOf(R.drawable.retro_sparkle_character_07));
        mutableMap.put("character_08.png", Integer.valueOf(R.drawable.retro_sparkle_character_08));
        mutableMap.put("character_09.png", Integer.valueOf(R.drawable.retro_sparkle_character_09));
        // Pack 2 runs 01 to 10, and its keys equal the drawable names with .png appended.
        mutableMap.put("retro_sparkle_pack_2_01.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_01));
        mutableMap.put("retro_sparkle_pack_2_02.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_02));
        mutableMap.put("retro_sparkle_pack_2_03.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_03));
        mutableMap.put("retro_sparkle_pack_2_04.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_04));
        mutableMap.put("retro_sparkle_pack_2_05.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_05));
        mutableMap.put("retro_sparkle_pack_2_06.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_06));
        mutableMap.put("retro_sparkle_pack_2_07.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_07));
        mutableMap.put("retro_sparkle_pack_2_08.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_08));
        mutableMap.put("retro_sparkle_pack_2_09.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_09));
        mutableMap.put("retro_sparkle_pack_2_10.png", Integer.valueOf(R.drawable.retro_sparkle_pack_2_10));
        // Pack 3 runs 01 to 14, giving 33 entries across the three groups (9 + 10 + 14).
        mutableMap.put("retro_sparkle_pack_3_01.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_01));
        mutableMap.put("retro_sparkle_pack_3_02.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_02));
        mutableMap.put("retro_sparkle_pack_3_03.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_03));
        mutableMap.put("retro_sparkle_pack_3_04.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_04));
        mutableMap.put("retro_sparkle_pack_3_05.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_05));
        mutableMap.put("retro_sparkle_pack_3_06.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_06));
        mutableMap.put("retro_sparkle_pack_3_07.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_07));
        mutableMap.put("retro_sparkle_pack_3_08.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_08));
        mutableMap.put("retro_sparkle_pack_3_09.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_09));
        mutableMap.put("retro_sparkle_pack_3_10.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_10));
        mutableMap.put("retro_sparkle_pack_3_11.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_11));
        mutableMap.put("retro_sparkle_pack_3_12.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_12));
        mutableMap.put("retro_sparkle_pack_3_13.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_13));
        mutableMap.put("retro_sparkle_pack_3_14.png", Integer.valueOf(R.drawable.retro_sparkle_pack_3_14));
        // Seals the builder as read-only; from here the same map is shared by every reader of the
        // field.
        assetsByFileName = MapsKt.build(mutableMap);
    }
}
