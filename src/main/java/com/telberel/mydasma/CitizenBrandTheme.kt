/*
 * Turns a server-supplied theme key into one of five brand themes, and each theme into Material 3
 * color schemes and a notification color. fromServerOrNull does all the parsing;
 * isServerValueValid and fromServer build on it, and fromServer falls back to EMERALD. colorScheme
 * dispatches on the constant and darkTheme to one of ten private builders with fixed ARGB values.
 * newestAppearance separately picks an Appearance by revision.
 */
package com.telberel.mydasma

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.Locale

/**
 * wireKey holds the same strings fromServerOrNull matches, but parsing compares literals, not this
 * property, so a new constant needs both plus branches in the exhaustive colorScheme and
 * notificationColor.
 */
enum class CitizenBrandTheme(
    val wireKey: String
) {
    VIOLET("violet"),
    EMERALD("emerald"),
    CRIMSON("crimson"),
    OCEAN("ocean"),
    MIDNIGHT("midnight");

    /**
     * Calls the matching builder on every call, so each call returns a freshly built ColorScheme
     * and nothing is cached here.
     */
    fun colorScheme(darkTheme: Boolean): ColorScheme = when (this) {
        VIOLET -> if (darkTheme) violetDarkScheme() else violetLightScheme()
        EMERALD -> if (darkTheme) emeraldDarkScheme() else emeraldLightScheme()
        CRIMSON -> if (darkTheme) crimsonDarkScheme() else crimsonLightScheme()
        OCEAN -> if (darkTheme) oceanDarkScheme() else oceanLightScheme()
        MIDNIGHT -> if (darkTheme) midnightDarkScheme() else midnightLightScheme()
    }

    /**
     * Returns the light scheme's primary as a packed ARGB Int, e.g. OCEAN gives 0xFF0369A1, the
     * primary of oceanLightScheme; dark primaries are not used.
     */
    fun notificationColor(): Int = when (this) {
        VIOLET -> Color(0xFF6D28D9)
        EMERALD -> Color(0xFF047857)
        CRIMSON -> Color(0xFFB4233D)
        OCEAN -> Color(0xFF0369A1)
        MIDNIGHT -> Color(0xFF1D4ED8)
    }.toArgb()

    companion object {
        // Null becomes empty, whitespace is trimmed and letters are lowercased with Locale.ROOT so
        // the device locale has no effect; " Ocean " maps to OCEAN, while null, blank or unknown
        // keys give null.
        fun fromServerOrNull(value: String?): CitizenBrandTheme? = when (
            value.orEmpty().trim().lowercase(Locale.ROOT)
        ) {
            "violet" -> VIOLET
            "emerald" -> EMERALD
            "crimson" -> CRIMSON
            "ocean" -> OCEAN
            "midnight" -> MIDNIGHT
            else -> null
        }

        // True only for keys fromServerOrNull recognises, so null and blank are invalid even
        // though fromServer still resolves them.
        fun isServerValueValid(value: String?): Boolean = fromServerOrNull(value) != null

        // Never returns null, so without isServerValueValid a real EMERALD key can't be told apart
        // from a fallback.
        fun fromServer(value: String?): CitizenBrandTheme =
            fromServerOrNull(value) ?: EMERALD
    }
}

/** Picks the appearance with the highest revision; on a tie the earlier one wins. */
internal fun newestAppearance(current: Appearance, vararg candidates: Appearance?): Appearance =
    candidates.filterNotNull().fold(current) { newest, candidate ->
        if (candidate.revision > newest.revision) candidate else newest
    }

/**
 * Roles not passed, such as onError and inverseSurface, keep lightColorScheme's defaults; the
 * three error roles here are identical in all five light schemes.
 */
private fun oceanLightScheme() = lightColorScheme(
    primary=Color(0xFF0369A1), onPrimary=Color.White, primaryContainer=Color(0xFFCDE5FF), onPrimaryContainer=Color(0xFF001E31),
    secondary=Color(0xFFB45309), onSecondary=Color.White, secondaryContainer=Color(0xFFD8F5A0), onSecondaryContainer=Color(0xFF151F00),
    tertiary=Color(0xFF075985), onTertiary=Color.White, tertiaryContainer=Color(0xFFE8DEFF), onTertiaryContainer=Color(0xFF24134F),
    background=Color(0xFFF8FAFF), onBackground=Color(0xFF191C20), surface=Color(0xFFFBFCFF), onSurface=Color(0xFF191C20),
    surfaceVariant=Color(0xFFDEE6EE), onSurfaceVariant=Color(0xFF42474E),
    error=Color(0xFFB3261E), errorContainer=Color(0xFFFFDAD6), onErrorContainer=Color(0xFF410002), outline=Color(0xFF72777F)
)

/**
 * tertiaryContainer reuses oceanLightScheme's tertiary; the error roles are shared by all five
 * dark schemes.
 */
private fun oceanDarkScheme() = darkColorScheme(
    primary=Color(0xFF7DD3FC), onPrimary=Color(0xFF003353), primaryContainer=Color(0xFF004B75), onPrimaryContainer=Color(0xFFCDE5FF),
    secondary=Color(0xFFFDBA74), onSecondary=Color(0xFF263500), secondaryContainer=Color(0xFF384B00), onSecondaryContainer=Color(0xFFD8F5A0),
    tertiary=Color(0xFF38BDF8), onTertiary=Color(0xFF00334A), tertiaryContainer=Color(0xFF075985), onTertiaryContainer=Color(0xFFDDF4FF),
    background=Color(0xFF101417), onBackground=Color(0xFFDFE3E8), surface=Color(0xFF181C20), onSurface=Color(0xFFDFE3E8),
    surfaceVariant=Color(0xFF2D3339), onSurfaceVariant=Color(0xFFC2C8CF),
    error=Color(0xFFFFB4AB), errorContainer=Color(0xFF93000A), onErrorContainer=Color(0xFFFFDAD6), outline=Color(0xFF8C9299)
)

/**
 * background and surface equal oceanLightScheme's, and onPrimaryContainer equals
 * onTertiaryContainer.
 */
private fun midnightLightScheme() = lightColorScheme(
    primary=Color(0xFF1D4ED8), onPrimary=Color.White, primaryContainer=Color(0xFFDBEAFE), onPrimaryContainer=Color(0xFF172554),
    secondary=Color(0xFFA16207), onSecondary=Color.White, secondaryContainer=Color(0xFFFEF3C7), onSecondaryContainer=Color(0xFF3B2300),
    tertiary=Color(0xFF1E3A8A), onTertiary=Color.White, tertiaryContainer=Color(0xFFE0E7FF), onTertiaryContainer=Color(0xFF172554),
    background=Color(0xFFF8FAFF), onBackground=Color(0xFF171B2C), surface=Color(0xFFFBFCFF), onSurface=Color(0xFF171B2C),
    surfaceVariant=Color(0xFFE2E7F5), onSurfaceVariant=Color(0xFF43475A),
    error=Color(0xFFB3261E), errorContainer=Color(0xFFFFDAD6), onErrorContainer=Color(0xFF410002), outline=Color(0xFF73778B)
)

/**
 * primaryContainer and tertiaryContainer share one value, which is also midnightLightScheme's
 * tertiary, and their on-colors match too.
 */
private fun midnightDarkScheme() = darkColorScheme(
    primary=Color(0xFF93C5FD), onPrimary=Color(0xFF172554), primaryContainer=Color(0xFF1E3A8A), onPrimaryContainer=Color(0xFFDBEAFE),
    secondary=Color(0xFFFCD34D), onSecondary=Color(0xFF3B2500), secondaryContainer=Color(0xFF5C4300), onSecondaryContainer=Color(0xFFFEF3C7),
    tertiary=Color(0xFF60A5FA), onTertiary=Color(0xFF082F6D), tertiaryContainer=Color(0xFF1E3A8A), onTertiaryContainer=Color(0xFFDBEAFE),
    background=Color(0xFF101522), onBackground=Color(0xFFDFE6F7), surface=Color(0xFF171D2D), onSurface=Color(0xFFDFE6F7),
    surfaceVariant=Color(0xFF2C3447), onSurfaceVariant=Color(0xFFC3CADC),
    error=Color(0xFFFFB4AB), errorContainer=Color(0xFF93000A), onErrorContainer=Color(0xFFFFDAD6), outline=Color(0xFF8D95A8)
)

/**
 * primaryContainer and onPrimaryContainer equal errorContainer and onErrorContainer, so both
 * container kinds render alike.
 */
private fun crimsonLightScheme() = lightColorScheme(
    primary=Color(0xFFB4233D), onPrimary=Color.White, primaryContainer=Color(0xFFFFDAD6), onPrimaryContainer=Color(0xFF410002),
    secondary=Color(0xFF9A6700), onSecondary=Color.White, secondaryContainer=Color(0xFFFFDAD4), onSecondaryContainer=Color(0xFF2C1512),
    tertiary=Color(0xFF8F1D34), onTertiary=Color.White, tertiaryContainer=Color(0xFFFFE08B), onTertiaryContainer=Color(0xFF241A00),
    background=Color(0xFFFFF8F7), onBackground=Color(0xFF211A19), surface=Color(0xFFFFFBFF), onSurface=Color(0xFF211A19),
    surfaceVariant=Color(0xFFF5DDDA), onSurfaceVariant=Color(0xFF534341),
    error=Color(0xFFB3261E), errorContainer=Color(0xFFFFDAD6), onErrorContainer=Color(0xFF410002), outline=Color(0xFF857370)
)

/**
 * The same primary-to-error container match holds here, and tertiaryContainer reuses
 * crimsonLightScheme's tertiary.
 */
private fun crimsonDarkScheme() = darkColorScheme(
    primary=Color(0xFFFDA4AF), onPrimary=Color(0xFF690005), primaryContainer=Color(0xFF93000A), onPrimaryContainer=Color(0xFFFFDAD6),
    secondary=Color(0xFFFCD34D), onSecondary=Color(0xFF442925), secondaryContainer=Color(0xFF5D3F3A), onSecondaryContainer=Color(0xFFFFDAD4),
    tertiary=Color(0xFFFB7185), onTertiary=Color(0xFF4C0519), tertiaryContainer=Color(0xFF8F1D34), onTertiaryContainer=Color(0xFFFFDDE3),
    background=Color(0xFF191111), onBackground=Color(0xFFF0DFDC), surface=Color(0xFF211A19), onSurface=Color(0xFFF0DFDC),
    surfaceVariant=Color(0xFF3A2D2B), onSurfaceVariant=Color(0xFFD8C2BE),
    error=Color(0xFFFFB4AB), errorContainer=Color(0xFF93000A), onErrorContainer=Color(0xFFFFDAD6), outline=Color(0xFFA08C88)
)

/**
 * Only light builder whose surface is Color.White; as the fromServer fallback, this pair is what
 * an unknown key shows.
 */
private fun emeraldLightScheme() = lightColorScheme(
    primary=Color(0xFF047857), onPrimary=Color.White, primaryContainer=Color(0xFFD8F5E5), onPrimaryContainer=Color(0xFF002114),
    secondary=Color(0xFFA16207), onSecondary=Color.White, secondaryContainer=Color(0xFFFFEEC4), onSecondaryContainer=Color(0xFF271900),
    tertiary=Color(0xFF065F46), onTertiary=Color.White, tertiaryContainer=Color(0xFFBDF1F5), onTertiaryContainer=Color(0xFF002021),
    background=Color(0xFFF3FAF6), onBackground=Color(0xFF102A20), surface=Color.White, onSurface=Color(0xFF102A20),
    surfaceVariant=Color(0xFFE5F2EB), onSurfaceVariant=Color(0xFF415148),
    error=Color(0xFFB3261E), errorContainer=Color(0xFFFFDAD6), onErrorContainer=Color(0xFF410002), outline=Color(0xFF718078)
)

/**
 * Unlike the other four dark schemes, onPrimaryContainer is not the light scheme's
 * primaryContainer value.
 */
private fun emeraldDarkScheme() = darkColorScheme(
    primary=Color(0xFF6EE7B7), onPrimary=Color(0xFF003822), primaryContainer=Color(0xFF005234), onPrimaryContainer=Color(0xFF8BFFC7),
    secondary=Color(0xFFFCD34D), onSecondary=Color(0xFF3F2E00), secondaryContainer=Color(0xFF5B4300), onSecondaryContainer=Color(0xFFFFEEC4),
    tertiary=Color(0xFF34D399), onTertiary=Color(0xFF003829), tertiaryContainer=Color(0xFF065F46), onTertiaryContainer=Color(0xFFD1FAE5),
    background=Color(0xFF0D1510), onBackground=Color(0xFFDCE8DF), surface=Color(0xFF121D16), onSurface=Color(0xFFDCE8DF),
    surfaceVariant=Color(0xFF29382F), onSurfaceVariant=Color(0xFFBECCBF),
    error=Color(0xFFFFB4AB), errorContainer=Color(0xFF93000A), onErrorContainer=Color(0xFFFFDAD6), outline=Color(0xFF899A8E)
)

/**
 * primaryContainer is the value violetDarkScheme uses for onPrimaryContainer and
 * onTertiaryContainer.
 */
private fun violetLightScheme() = lightColorScheme(
    primary=Color(0xFF6D28D9), onPrimary=Color.White, primaryContainer=Color(0xFFEDE9FE), onPrimaryContainer=Color(0xFF2E1065),
    secondary=Color(0xFFA16207), onSecondary=Color.White, secondaryContainer=Color(0xFFFFEDC2), onSecondaryContainer=Color(0xFF2D1B00),
    tertiary=Color(0xFF4C1D95), onTertiary=Color.White, tertiaryContainer=Color(0xFFD6EEFF), onTertiaryContainer=Color(0xFF00344F),
    background=Color(0xFFFCF9FF), onBackground=Color(0xFF1F1A24), surface=Color(0xFFFFFBFF), onSurface=Color(0xFF1F1A24),
    surfaceVariant=Color(0xFFEAE4F0), onSurfaceVariant=Color(0xFF4C4653),
    error=Color(0xFFB3261E), errorContainer=Color(0xFFFFDAD6), onErrorContainer=Color(0xFF410002), outline=Color(0xFF7A7280)
)

/**
 * primaryContainer reuses violetLightScheme's tertiary, and alone among the dark schemes
 * tertiaryContainer is not the light tertiary.
 */
private fun violetDarkScheme() = darkColorScheme(
    primary=Color(0xFFC4B5FD), onPrimary=Color(0xFF3B0764), primaryContainer=Color(0xFF4C1D95), onPrimaryContainer=Color(0xFFEDE9FE),
    secondary=Color(0xFFFCD34D), onSecondary=Color(0xFF3B2600), secondaryContainer=Color(0xFF5A4300), onSecondaryContainer=Color(0xFFFFEDC2),
    tertiary=Color(0xFFA78BFA), onTertiary=Color(0xFF2E1065), tertiaryContainer=Color(0xFF5B21B6), onTertiaryContainer=Color(0xFFEDE9FE),
    background=Color(0xFF15121B), onBackground=Color(0xFFE9E1EC), surface=Color(0xFF1F1B24), onSurface=Color(0xFFE9E1EC),
    surfaceVariant=Color(0xFF34303A), onSurfaceVariant=Color(0xFFD0C8D4),
    error=Color(0xFFFFB4AB), errorContainer=Color(0xFF93000A), onErrorContainer=Color(0xFFFFDAD6), outline=Color(0xFF968E9B)
)
