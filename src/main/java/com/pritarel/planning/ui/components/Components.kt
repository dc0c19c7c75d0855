/*
 * Shared Compose building blocks that the screens use to keep one look: a card, a chip, a top bar,
 * text fields, a dropdown, a primary button, banners, a loading spinner and a section header. Each
 * one wraps a Material 3 component with the Igac theme colors and fixed spacing, and takes only
 * the few parameters the screens vary. The dropdown keeps its open or closed flag in remembered
 * state. It passes that state, together with each option, to helpers that build the item text and
 * the click handling.
 */
package com.pritarel.planning.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritarel.planning.ui.theme.IgacCardAlt
import com.pritarel.planning.ui.theme.IgacError
import com.pritarel.planning.ui.theme.IgacNavy
import com.pritarel.planning.ui.theme.IgacSuccess
import com.pritarel.planning.ui.theme.IgacSurface
import com.pritarel.planning.ui.theme.IgacTextOnNavy

/** Padding every screen puts around its scrolling content. */
fun ScreenScaffoldPadding(): PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp)

/** Full-width card; tappable when [onClick] is given. */
@Composable
fun IgacCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Padding is applied before clickable, so the 4dp gap above and below the card is not part of
    // the tappable area.
    val modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    Card(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        colors = CardDefaults.cardColors(containerColor = IgacSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // The caller's content is laid out in a full-width column with 14dp of inner padding on
        // every side.
        Column(Modifier.fillMaxWidth().padding(14.dp), content = content)
    }
}

@Composable
fun IgacChip(text: String, color: Color = IgacCardAlt, textColor: Color = IgacNavy) {
    // The background comes before the padding in the modifier chain, so the rounded color fills
    // the padded area around the text.
    Text(
        text,
        color = textColor,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(color, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Navy bar with a back arrow; the home icon shows only when [onHome] is given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IgacTopBar(title: String, onBack: () -> Unit, onHome: (() -> Unit)? = null) {
    // A long title is kept to one line and cut with an ellipsis, so it cannot push the action
    // icons off the bar.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClick = onBack, content = TopBarIcons.backArrow) },
        actions = {
            if (onHome != null) {
                // The content description is what accessibility services read aloud for this icon.
                IconButton(onClick = onHome) { Icon(Icons.Filled.Home, contentDescription = "Home") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = IgacNavy,
            titleContentColor = IgacTextOnNavy,
            navigationIconContentColor = IgacTextOnNavy,
            actionIconContentColor = IgacTextOnNavy,
        ),
    )
}

@Composable
fun IgacTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // In single-line mode both line limits are forced to 1 whatever the caller passes. For
    // example, singleLine true with minLines 3 still shows one line. In multi-line mode, minLines
    // must not be greater than maxLines.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        minLines = if (singleLine) 1 else minLines,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Read-only field that opens a menu of [options]; picking one calls [onSelect]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> IgacDropdownField(
    label: String,
    selected: String,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // The remembered flag survives recomposition but resets to closed when the composable leaves
    // composition.
    val expandedState = remember { mutableStateOf(false) }
    // Tapping the anchor field reports the new expanded value, and the flag takes it directly.
    ExposedDropdownMenuBox(expanded = expandedState.value, onExpandedChange = { expandedState.value = it }) {
        // The field is read-only, so the user can only pick from the menu. It shows the caller's
        // selected text, which need not match any option's label.
        OutlinedTextField(
            value = selected,
            onValueChange = IgacDropdownFieldNoOp,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedState.value) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Tapping outside the menu only closes it; onSelect is not called.
        ExposedDropdownMenu(expanded = expandedState.value, onDismissRequest = { expandedState.value = false }) {
            // An empty options list opens an empty menu.
            options.forEach { option ->
                DropdownMenuItem(
                    text = igacDropdownFieldOptionText(optionLabel, option),
                    onClick = igacDropdownFieldOptionClick(onSelect, option, expandedState),
                )
            }
        }
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // Setting loading also disables the button, so it cannot be tapped again while work is in
    // progress.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        colors = ButtonDefaults.buttonColors(containerColor = IgacNavy, contentColor = IgacTextOnNavy),
    ) {
        // The spinner replaces the label inside a fixed 50dp height, so the button keeps its size
        // while loading.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = IgacTextOnNavy, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The error and success banners differ only in background color.
 */
@Composable
fun ErrorBanner(message: String) = Banner(message, IgacError)

@Composable
fun SuccessBanner(message: String) = Banner(message, IgacSuccess)

@Composable
private fun Banner(message: String, color: Color) {
    // White text is drawn over a rounded background. The background comes before the padding, so
    // the color extends 12dp around the message.
    Text(
        message,
        color = Color.White,
        modifier = Modifier.fillMaxWidth().background(color, RoundedCornerShape(8.dp)).padding(12.dp),
    )
}

@Composable
fun LoadingOverlay() {
    // The spinner fills the width and is centered there, with 32dp of padding, but it does not
    // fill the screen's height.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = IgacNavy)
    }
}

@Composable
fun SectionHeader(text: String) {
    // The header is bold navy text in the theme's titleMedium style.
    Text(text, color = IgacNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}
