/*
 * Builds the per-skin token sets for the controller. of maps one ControllerSkin to a newly
 * constructed SkinTokens through a when over the enum, and all calls of once for each enum entry
 * when the object is first accessed. Every branch passes its values positionally, so each branch's
 * argument order must line up with the SkinTokens constructor. Nothing is shared between calls
 * except the list built up front.
 */
package com.galvidex.mobile.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Наборы токенов для каждого скина контроллера.
 */
object SkinCatalog {
    /**
     * Filled eagerly while the object initialises, in ControllerSkin declaration order, so all[i]
     * belongs to ControllerSkin.entries[i]. Each call to of constructs a new SkinTokens, so these
     * entries are separate instances from whatever of returns later. of reads no property of
     * SkinCatalog, which is why it can run while all is still being initialised. If of read a
     * property declared below all, it would see that property still unset at this point.
     */
    val all: List<SkinTokens> =
        ControllerSkin.entries.map { of(it) }

    /** Создаёт набор значений для выбранного профиля кожи. */
    fun of(skin: ControllerSkin): SkinTokens = when (skin) {
        // The when has no else branch, so adding a ControllerSkin constant without a matching
        // branch stops compilation rather than falling back to some default skin.
        ControllerSkin.OBSIDIAN -> {
            // Arguments are positional. Two Color or two Dp values can swap places without any
            // compile error, so an edit must keep every slot in order. Here the twelfth argument
            // is 1.dp, paired with white at 12% opacity, and the list holds two different colours.
            SkinTokens(
                skin,
                Color(0xFF0F1116),
                Color(0xFF06070A),
                Color(0x1CEBF2FF),
                24.dp,
                Color(0x14FFFFFF),
                Color(0x1AFFFFFF),
                Color(0x0DFFFFFF),
                listOf(Color(0x1AFFFFFF), Color(0x0DFFFFFF)),
                28.dp,
                18.dp,
                1.dp,
                Color.White.copy(alpha = 0.12f),
                Color(0xFFEBEDF5),
                Color(0xFF8B90A0),
                Color(0xFF6B9EFF),
                Color(0xFF06070A),
                Color(0xFF6B9EFF),
                Color(0xFF000000),
                Color(0xFF1A1D24),
                Color(0xFF232833),
                Color(0x99000000),
                10.dp,
                20.dp,
                Color.White.copy(alpha = 0.18f),
                Color.Black.copy(alpha = 0.35f),
                Color(0xCC000000),
                Color(0xFF2B3A5C),
                KeyFinish.GLASS,
            )
        }

        ControllerSkin.VIBE -> {
            // Where OBSIDIAN passes non-zero values, this branch passes 0.dp with
            // Color.Transparent in slots twelve and thirteen. It also passes Transparent, 0.dp,
            // 0.dp, Transparent, Transparent in slots twenty-two to twenty-six. Both list entries
            // are the same colour.
            SkinTokens(
                skin,
                Color(0xFF14161A),
                Color(0xFF14161A),
                Color(0xFF1C1F24),
                12.dp,
                Color(0xFF2A2E36),
                Color(0xFF343942),
                Color(0xFF22252C),
                listOf(Color(0xFF2A2E36), Color(0xFF2A2E36)),
                10.dp,
                10.dp,
                0.dp,
                Color.Transparent,
                Color(0xFFE8EAED),
                Color(0xFF8B919A),
                Color(0xFF3DDC97),
                Color(0xFF0E1210),
                Color(0xFF3DDC97),
                Color(0xFF0A0C0F),
                Color(0xFF1C1F24),
                Color(0xFF2A2E36),
                Color.Transparent,
                0.dp,
                0.dp,
                Color.Transparent,
                Color.Transparent,
                Color(0xCC050608),
                Color(0xFF2A2E36),
                KeyFinish.FLAT,
            )
        }

        ControllerSkin.RUBBER -> {
            // Keeps OBSIDIAN's non-zero values in slots twenty-two to twenty-six. Slots twelve and
            // thirteen are 0.dp and Color.Transparent, as in VIBE.
            SkinTokens(
                skin,
                Color(0xFF232426),
                Color(0xFF161719),
                Color(0xFF2A2B2E),
                32.dp,
                Color(0xFF414245),
                Color(0xFF4E4F53),
                Color(0xFF333438),
                listOf(Color(0xFF4A4B4F), Color(0xFF414245)),
                28.dp,
                18.dp,
                0.dp,
                Color.Transparent,
                Color(0xFFE6E6E3),
                Color(0xFFA8AAB0),
                Color(0xFFE8E5DE),
                Color(0xFF161719),
                Color(0xFFE8E5DE),
                Color(0xFF000000),
                Color(0xFF2E2F32),
                Color(0xFF3A3B3F),
                Color(0x52000000),
                9.dp,
                16.dp,
                Color.White.copy(alpha = 0.15f),
                Color.Black.copy(alpha = 0.2f),
                Color(0xCC06070A),
                Color(0xFF333438),
                KeyFinish.RUBBER,
            )
        }

        ControllerSkin.CLAY -> {
            // CLAY and CREAM are the only branches whose list has three colours; the others pass
            // two. Code reading that list therefore must not assume a fixed length of two.
            SkinTokens(
                skin,
                Color(0xFFE0DEDA),
                Color(0xFFCECCC7),
                Color(0xFFEFEDE9),
                24.dp,
                Color(0xFFEAE6DA),
                Color(0xFFF9F6EF),
                Color(0xFFD3CEBF),
                listOf(Color(0xFFF9F6EF), Color(0xFFEAE6DA), Color(0xFFD3CEBF)),
                25.dp,
                24.dp,
                0.dp,
                Color.Transparent,
                Color(0xFF2A2927),
                Color(0xFF5A5751),
                Color(0xFFE2531B),
                Color.White,
                Color(0xFFE2531B),
                Color(0xFF8B8882),
                Color(0xFFD3D0C7),
                Color(0xFFEAE6DA),
                Color(0x38100F0E),
                6.dp,
                14.dp,
                Color.White.copy(alpha = 0.9f),
                Color.Black.copy(alpha = 0.3f),
                Color(0x99000000),
                Color(0xFFD3CEBF),
                KeyFinish.GRADIENT,
            )
        }

        ControllerSkin.CREAM -> {
            // The sixteenth and eighteenth arguments carry the same colour here. The same holds in
            // OBSIDIAN, VIBE, RUBBER, CLAY, SAKURA and WORLD, but not in BRAUN, PAPER or BRUTAL,
            // so the two slots cannot be merged.
            SkinTokens(
                skin,
                Color(0xFFFAF8F3),
                Color(0xFFEFECE3),
                Color(0xFFFEFCF6),
                28.dp,
                Color(0xFFF5F0E4),
                Color(0xFFFEFCF6),
                Color(0xFFE9E4D8),
                listOf(Color(0xFFFFFDF8), Color(0xFFF5F0E4), Color(0xFFE6DFD0)),
                28.dp,
                24.dp,
                0.dp,
                Color.Transparent,
                Color(0xFF4A463C),
                Color(0xFF7A7466),
                Color(0xFFE2703A),
                Color.White,
                Color(0xFFE2703A),
                Color(0xFFE9E4D8),
                Color(0xFFE6DFD0),
                Color(0xFFFEFCF6),
                Color(0x33C4A882),
                8.dp,
                18.dp,
                Color.White.copy(alpha = 0.95f),
                Color.Black.copy(alpha = 0.12f),
                Color(0x66000000),
                Color(0xFFE9E4D8),
                KeyFinish.GRADIENT,
            )
        }

        ControllerSkin.SAKURA -> {
            // Color.White.copy(alpha = 1f) yields opaque white. The following argument takes a
            // tinted colour and replaces its alpha with 0.12, so the full alpha written in that
            // hex value is discarded.
            SkinTokens(
                skin,
                Color(0xFFFFF7F7),
                Color(0xFFF8E9EC),
                Color(0xFFFFFEFE),
                28.dp,
                Color(0xFFFFFEFE),
                Color(0xFFFFFEFE),
                Color(0xFFF8E9EC),
                listOf(Color(0xFFFFFEFE), Color(0xFFFFFEFE)),
                28.dp,
                28.dp,
                0.dp,
                Color.Transparent,
                Color(0xFF6B424F),
                Color(0xFFA9707E),
                Color(0xFFDD7E96),
                Color.White,
                Color(0xFFDD7E96),
                Color(0xFFF6D9DF),
                Color(0xFFF6D9DF),
                Color(0xFFFFFEFE),
                Color(0x40C97A91),
                6.dp,
                14.dp,
                Color.White.copy(alpha = 1f),
                Color(0xFFB85270).copy(alpha = 0.12f),
                Color(0x556B424F),
                Color(0xFFF6D9DF),
                KeyFinish.SAKURA,
            )
        }

        ControllerSkin.BRAUN -> {
            // BRAUN passes one more Dp, 3.dp, after its KeyFinish argument, and BRUTAL does the
            // same with 4.dp. Every other branch stops at KeyFinish and leaves that parameter to
            // SkinTokens.
            SkinTokens(
                skin,
                Color(0xFFCBCBC9),
                Color(0xFFC0C0BE),
                Color(0xFFF3F3F1),
                6.dp,
                Color(0xFFF3F3F1),
                Color(0xFFF3F3F1),
                Color(0xFFE4E4E0),
                listOf(Color(0xFFF3F3F1), Color(0xFFF3F3F1)),
                4.dp,
                4.dp,
                0.dp,
                Color.Transparent,
                Color(0xFF1C1C1A),
                Color(0xFF6B6B67),
                Color(0xFF3E9E5F),
                Color.White,
                Color(0xFF1C1C1A),
                Color(0xFFC4C4C0),
                Color(0xFFE4E4E0),
                Color(0xFFF3F3F1),
                Color(0x401C1C1A),
                3.dp,
                0.dp,
                Color.Transparent,
                Color.Transparent,
                Color(0x66000000),
                Color(0xFFE4E4E0),
                KeyFinish.HARD_FLAT,
                3.dp,
            )
        }

        ControllerSkin.PAPER -> {
            // Like VIBE, slots twenty-two to twenty-six are Color.Transparent, 0.dp, 0.dp,
            // Color.Transparent and Color.Transparent. Unlike VIBE, the twelfth slot is 1.dp with
            // an opaque colour beside it.
            SkinTokens(
                skin,
                Color(0xFFF7F5F1),
                Color(0xFFF0EDE8),
                Color(0xFFFBF9F5),
                20.dp,
                Color(0xFFE5E2DC),
                Color(0xFFEDEAE5),
                Color(0xFFDCD8D1),
                listOf(Color(0xFFE5E2DC), Color(0xFFE5E2DC)),
                12.dp,
                8.dp,
                1.dp,
                Color(0xFFE0DDD8),
                Color(0xFF322F2A),
                Color(0xFF827A6E),
                Color(0xFFC87351),
                Color.White,
                Color(0xFF322F2A),
                Color(0xFFEDEAE5),
                Color(0xFFE0DDD7),
                Color(0xFFFBF9F5),
                Color.Transparent,
                0.dp,
                0.dp,
                Color.Transparent,
                Color.Transparent,
                Color(0x55000000),
                Color(0xFFE0DDD8),
                KeyFinish.PAPER,
            )
        }

        ControllerSkin.BRUTAL -> {
            // The fifth, tenth and eleventh Dp slots are all 0.dp here. The twelfth slot is 3.dp
            // with an opaque dark colour next to it. The same opaque colour fills slots twenty-two
            // and twenty-three, alongside 4.dp, and a trailing 4.dp follows KeyFinish.BRUTAL.
            SkinTokens(
                skin,
                Color(0xFFF2EDE4),
                Color(0xFFE8E2D6),
                Color(0xFFFFFFFF),
                0.dp,
                Color(0xFFFFFFFF),
                Color(0xFFFFE04D),
                Color(0xFFFFE04D),
                listOf(Color.White, Color.White),
                0.dp,
                0.dp,
                3.dp,
                Color(0xFF171614),
                Color(0xFF171614),
                Color(0xFF8C877E),
                Color(0xFFFFE04D),
                Color(0xFF171614),
                Color(0xFF171614),
                Color(0xFFE3DFD5),
                Color(0xFFFFE04D),
                Color.White,
                Color(0xFF171614),
                4.dp,
                0.dp,
                Color.Transparent,
                Color.Transparent,
                Color(0x88000000),
                Color(0xFFFFE04D),
                KeyFinish.BRUTAL,
                4.dp,
            )
        }

        ControllerSkin.WORLD -> {
            // Reuses KeyFinish.FLAT from VIBE, but unlike VIBE it fills slots twenty-three to
            // twenty-six with non-zero values: 8.dp, 18.dp, then white at 6% and black at 25%
            // opacity.
            SkinTokens(
                skin,
                Color(0xFF1C1C20),
                Color(0xFF060607),
                Color(0xFF1D1D20),
                22.dp,
                Color(0xFF29292E),
                Color(0xFF323239),
                Color(0xFF202024),
                listOf(Color(0xFF29292E), Color(0xFF29292E)),
                18.dp,
                14.dp,
                1.dp,
                Color.White.copy(alpha = 0.055f),
                Color(0xFFEFEFEC),
                Color(0xFF8E8E99),
                Color(0xFFE2562F),
                Color(0xFF17171A),
                Color(0xFFE2562F),
                Color(0xFF0D0D0F),
                Color(0xFF1D1D20),
                Color(0xFF29292E),
                Color(0x99000000),
                8.dp,
                18.dp,
                Color.White.copy(alpha = 0.06f),
                Color.Black.copy(alpha = 0.25f),
                Color(0xCC050508),
                Color(0xFF29292E),
                KeyFinish.FLAT,
            )
        }
    }
}
