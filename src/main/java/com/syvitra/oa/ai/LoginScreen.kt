/*
 * Draws a sign-in screen with Jetpack Compose and reports the user's input through callbacks. The
 * email, password, server address and toggle flags live in local remembered state, while
 * `AppState` supplies `baseUrl`, `busy`, `error` and `checkingUpdate`. Every submit path is gated
 * on `busy` and on `connectionEntryError(serverUrl)` returning null. The login paths pass the
 * trimmed email, the raw password and the address to `onLogin`. The alternative paths call
 * `onBaseUrl(serverUrl)` first and then their own callback. `NoticeCard` and `EmptyHint` are small
 * shared pieces for messages and empty states.
 */
package com.syvitra.oa.ai

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Four-argument overload that forwards to the full version with `onUnified` set to null, so the
 * unified-login button and its note are not drawn. Kotlin picks this overload for a four-argument
 * positional call because it needs no default values, while the full version would.
 */
@Composable
internal fun LoginScreen(state: AppState, onLogin: (String, String, String) -> Unit, onBaseUrl: (String) -> Unit, onWeCom: () -> Unit) {
    LoginScreen(state, onLogin, onBaseUrl, null, null, onWeCom)
}

@Composable
internal fun LoginScreen(
    state: AppState,
    onLogin: (String, String, String) -> Unit,
    onBaseUrl: (String) -> Unit,
    onUnified: (() -> Unit)? = null,
    onExtra: (() -> Unit)? = null,
    onWeCom: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on `state.baseUrl`, so the user's edits survive recomposition but are replaced when
    // the state's address changes. For example, if the user types "x" and `baseUrl` then becomes
    // "y", the field shows "y" again.
    var serverUrl by remember(state.baseUrl) { mutableStateOf(state.baseUrl) }
    var showServer by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current text, so validation follows each
    // keystroke. A non-null value is used as the message to display and disables every submit
    // action, even while the server field is hidden.
    val connectionError = connectionEntryError(serverUrl)
    var passwordVisible by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The safe-drawing and IME paddings are applied before `verticalScroll`. This shrinks the
        // scroll viewport when the keyboard opens, so the form can still be scrolled into view
        // instead of staying covered.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            // `widthIn(max = 480.dp)` comes before `fillMaxWidth`, so the column fills narrow
            // screens but stops at 480dp on wide ones. `Box` then centres it.
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The content description is the same literal as the heading text below it.
                Image(
                    painter = painterResource(R.drawable.oa_logo),
                    contentDescription = "\u661f\u8f89\u5de5\u4f5c\u53f0",
                    modifier = Modifier.size(56.dp),
                )
                Text(
                    text = "\u661f\u8f89\u5de5\u4f5c\u53f0",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 28.sp,
                )
                Text(
                    text = "\u8ba9\u60f3\u6cd5\u7ee7\u7eed\uff0c\u8ba9\u5de5\u4f5c\u5411\u524d\u3002",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                )

                // Drawn only when the caller supplies `onUnified`; the four-argument overload
                // never does.
                if (onUnified != null) {
                    // The enabled check ignores email and password because this path does not use
                    // them. `onBaseUrl` runs before `onUnified` so the host already holds the
                    // edited address when the unified flow starts.
                    Button(
                        onClick = {
                            onBaseUrl(serverUrl)
                            onUnified()
                        },
                        enabled = !state.busy && connectionError == null,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) {
                        Text(
                            text = "\u63a5\u6536\u94fe\u63a5\u5e76\u767b\u5f55",
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                    Text(
                        text = "\u5728OA\u7edf\u4e00\u767b\u5f55\u9875\u4f7f\u7528\u4f01\u5fae\u6d88\u606f\u786e\u8ba4\u3001\u8d26\u53f7\u5bc6\u7801\u7b49\u65b9\u5f0f\u3002\u901a\u884c\u5bc6\u94a5\u4ee5\u7cfb\u7edf\u7f51\u9875\u5bb9\u5668\u652f\u6301\u60c5\u51b5\u4e3a\u51c6\u3002",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }

                // The Next action moves focus down to the password field.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("\u90ae\u7bb1") },
                    singleLine = true,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                )
                // Unlike the email, the password is passed on untrimmed, so leading and trailing
                // spaces are kept.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("\u5bc6\u7801") },
                    singleLine = true,
                    visualTransformation =
                        if (passwordVisible) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the action a tap will take: the crossed eye while the
                            // password is visible, the open eye while it is masked.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (passwordVisible) "\u9690\u85cf\u5bc6\u7801" else "\u663e\u793a\u5bc6\u7801",
                            )
                        }
                    },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (!state.busy && connectionError == null && email.isNotBlank() && password.isNotBlank()) {
                                // A keyboard action is not covered by the login button's `enabled`
                                // flag, so the same four conditions are repeated here. Without
                                // this check, Done could submit blank fields or a second request
                                // while `busy` is true.
                                onLogin(email.trim(), password, serverUrl)
                            }
                        },
                    ),
                )

                if (showServer) {
                    // `isError` and `supportingText` both come from the same `connectionError`.
                    // The supporting line shows the validation message when there is one and a
                    // fixed hint otherwise.
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = { serverUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("\u670d\u52a1\u5730\u5740") },
                        singleLine = true,
                        isError = connectionError != null,
                        supportingText = {
                            Text(connectionError ?: "\u53ef\u9009\uff1a\u586b\u5199OA\u670d\u52a1\u5730\u5740")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    )
                    Text(
                        text = "\u7edf\u4e00\u8eab\u4efd\u4ecd\u7531OA\u6838\u9a8c\uff0c\u4e1a\u52a1\u5df2\u72ec\u7acb\u8fde\u63a5AI\u3002\u586b\u5199\u65e7OA\u5730\u5740\u4f1a\u5f52\u4e00\u5230\u72ec\u7acbAI\uff1bapp.workbench.example\u4ec5\u7528\u4e8e\u5b98\u7f51\u548c\u66f4\u65b0\u3002",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
                // Hiding the field only flips `showServer`, so `serverUrl` and its validation stay
                // in effect while it is collapsed.
                TextButton(onClick = { showServer = !showServer }) {
                    Text(if (showServer) "\u6536\u8d77\u670d\u52a1\u5730\u5740" else "\u4fee\u6539\u670d\u52a1\u5730\u5740")
                }
                // When the server field is collapsed, its validation message is shown as a card so
                // the user can see why the buttons are disabled. When the field is open, the
                // message appears under the field instead, so it is never shown twice.
                if (!showServer && connectionError != null) {
                    NoticeCard(connectionError, isError = true)
                }
                // A blank `state.error`, including the empty string, draws no card.
                if (state.error.isNotBlank()) {
                    NoticeCard(state.error, isError = true)
                }
                // Only a status line; an update check does not disable any button.
                if (state.checkingUpdate) {
                    Text(
                        text = "\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                }
                // The email is trimmed for `onLogin`, but the enabled test runs on the untrimmed
                // text. For example, " a@b " enables the button and is sent as "a@b", while an
                // email of only spaces stays blocked by `isNotBlank`.
                Button(
                    onClick = { onLogin(email.trim(), password, serverUrl) },
                    enabled = !state.busy && connectionError == null && email.isNotBlank() && password.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    // While `busy` the button is already disabled, so the spinner only shows that
                    // a request is in progress.
                    if (state.busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(Modifier.size(8.dp))
                    }
                    Text(
                        text = "\u767b\u5f55",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
                // Same order as the unified button: the edited address is pushed through
                // `onBaseUrl` before `onWeCom` runs. Email and password are not needed for this
                // path.
                OutlinedButton(
                    onClick = {
                        onBaseUrl(serverUrl)
                        onWeCom()
                    },
                    enabled = !state.busy && connectionError == null,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text(
                        text = "\u6539\u7528\u4f01\u4e1a\u5fae\u4fe1\u751f\u7269\u8bc6\u522b\u767b\u5f55",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
                Text(
                    text = "\u767b\u5f55\u4e00\u6b21\uff0c\u4e0b\u6b21\u76f4\u63a5\u7ee7\u7eed\u3002",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/**
 * A full-width rounded card for status text. Errors use `errorContainer` at 55% alpha with
 * `onErrorContainer` text, and other messages use `surfaceContainerHigh` with `onSurface` text,
 * keeping each background paired with its matching foreground colour.
 */
@Composable
internal fun NoticeCard(message: String, isError: Boolean = false) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    val colors =
        CardDefaults.cardColors(
            containerColor =
                if (isError) {
                    scheme.errorContainer.copy(alpha = 0.55f)
                } else {
                    scheme.surfaceContainerHigh
                },
        )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = colors,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(14.dp),
            color = if (isError) scheme.onErrorContainer else scheme.onSurface,
            fontSize = 14.sp,
        )
    }
}

/**
 * Centres a single muted line of text in a full-width box with 24dp of padding on every side.
 */
@Composable
internal fun EmptyHint(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
        )
    }
}
