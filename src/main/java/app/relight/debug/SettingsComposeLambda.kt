/*
 * Serves as one of two composable bodies, chosen by which public constructor built it. The text
 * constructor makes a text-field decoration. The click constructor makes a feedback upload
 * placeholder. Each invoke overload returns without drawing unless the stored kind matches.
 * Because each constructor pairs its kind with a content of matching type, the casts inside each
 * overload see the type they expect.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

class SettingsComposeLambda private constructor(
    private val kind: SettingsComposeLambdaKind,
    private val compact: Boolean,
    private val content: Any,
) {
    constructor(text: String, compact: Boolean) :
        this(SettingsComposeLambdaKind.TEXT_FIELD_DECORATION, compact, text)

    constructor(compact: Boolean, onClick: () -> Unit) :
        this(SettingsComposeLambdaKind.FEEDBACK_PLACEHOLDER, compact, onClick)

    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        if (kind != SettingsComposeLambdaKind.TEXT_FIELD_DECORATION) return
        val text = content as String
        Box(
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder hint shows only while the field is empty. It is emitted before
            // innerTextField, so the field draws over it in the Box.
            if (text.isEmpty()) {
                Text(
                    text = stringResource(R.string.login_sms_phone_placeholder),
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = if (compact) 15.sp else 16.sp,
                )
            }
            innerTextField()
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (kind != SettingsComposeLambdaKind.FEEDBACK_PLACEHOLDER) return
        FeedbackComposables.UploadPlaceholder(
            onClick = content as () -> Unit,
            compact = compact,
        )
    }
}

internal enum class SettingsComposeLambdaKind {
    TEXT_FIELD_DECORATION,
    FEEDBACK_PLACEHOLDER,
}
