package com.calrelix.zandatsu.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrelix.zandatsu.data.DarkMode
import com.calrelix.zandatsu.data.ThemeMode

/** The game's palette on a dark background: red accents, steel-blue secondary, near-black panels. */
private val GameDark: ColorScheme = darkColorScheme(
    primary = DfColors.crimson,
    onPrimary = Color.White,
    primaryContainer = DfColors.crimsonDeep,
    onPrimaryContainer = DfColors.cream,
    secondary = DfColors.sky,
    onSecondary = DfColors.night,
    secondaryContainer = DfColors.slate,
    onSecondaryContainer = DfColors.cream,
    tertiary = DfColors.ember,
    onTertiary = DfColors.night,
    background = DfColors.night,
    onBackground = DfColors.cream,
    surface = DfColors.night,
    onSurface = DfColors.cream,
    surfaceVariant = DfColors.slate,
    onSurfaceVariant = DfColors.steel,
    surfaceContainerLowest = DfColors.night,
    surfaceContainerLow = Color(0xFF111317),
    surfaceContainer = DfColors.panel,
    surfaceContainerHigh = Color(0xFF1D2026),
    surfaceContainerHighest = Color(0xFF24282F),
    outline = DfColors.steel,
    outlineVariant = DfColors.slate,
    error = DfColors.error,
    onError = DfColors.night,
    errorContainer = Color(0xFF3A1216),
    onErrorContainer = Color(0xFFFFDAD6),
)

/** The same palette on a light background. */
private val GameLight: ColorScheme = lightColorScheme(
    primary = DfColors.crimsonDeep,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDADA),
    onPrimaryContainer = Color(0xFF410007),
    secondary = DfColors.slate,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6E9F3),
    onSecondaryContainer = DfColors.night,
    tertiary = DfColors.ember,
    onTertiary = Color.White,
    background = DfColors.cream,
    onBackground = DfColors.night,
    surface = DfColors.cream,
    onSurface = DfColors.night,
    surfaceVariant = Color(0xFFDADFE5),
    onSurfaceVariant = DfColors.slate,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF0F2F5),
    surfaceContainer = Color(0xFFEAEDF0),
    surfaceContainerHigh = Color(0xFFDFE3E8),
    surfaceContainerHighest = Color(0xFFD6DBE1),
    outline = DfColors.steel,
    outlineVariant = Color(0xFFC3C9D0),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
)

/** Wide-spaced heavy capitals for the game's name (HomeScreen's hero, About). */
val logoStyle = TextStyle(
    fontFamily = FontFamily.Serif,
    fontWeight = FontWeight.Black,
    fontSize = 26.sp,
    letterSpacing = 4.sp,
)

/**
 * App theme. [themeMode] GAME uses the game's colours; MATERIAL_YOU uses the wallpaper's dynamic
 * colours where Android offers them (12+) and the game's colours below that. [darkMode] SYSTEM
 * follows the system setting.
 */
@Composable
fun SwordManTheme(themeMode: ThemeMode, darkMode: DarkMode, content: @Composable () -> Unit) {
    val dark = when (darkMode) {
        DarkMode.SYSTEM -> isSystemInDarkTheme()
        DarkMode.LIGHT -> false
        DarkMode.DARK -> true
    }
    val scheme = if (themeMode == ThemeMode.MATERIAL_YOU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (dark) GameDark else GameLight
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
