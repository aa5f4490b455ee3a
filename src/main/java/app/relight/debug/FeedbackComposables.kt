/*
 * Builds a feedback form in Jetpack Compose. The form collects a required problem description
 * capped at 140 characters, up to nine picked images and a required contact string, then passes
 * them to a view model. FeedbackScreen holds all form state in remembered variables. It hands
 * values and callbacks down to stateless pieces (titles, inputs, image strip, submit button), and
 * those pieces report edits back up through the callbacks. A tap layer behind the form clears
 * focus and hides the keyboard, and focusing the contact field scrolls the form to its bottom.
 * Most sizes switch on an isSmallPhone flag that FeedbackScreen computes from the smallest screen
 * width.
 */
@file:JvmName("FeedbackComposables")

package app.relight.debug

import ai.ellalin.lumaq.R
import android.net.Uri
import android.widget.ImageView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.common.LumaQBackButton
import app.ui.theme.LumaQBackground
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Default submit button height; SubmitButton uses 52dp instead of this on small phones.
 */
val ButtonHeight = 56.dp
/**
 * Shared spacing: the horizontal padding of the scrolling form, the vertical gaps between
 * sections, and the padding around the submit button.
 */
val ScreenPadding = 16.dp
val MinTouchTarget = 50.dp

/**
 * Wraps content in a Box whose tap detector calls onDismiss. The pointerInput key is Unit, so the
 * detector is installed once and keeps the onDismiss lambda captured on first composition.
 * FeedbackScreen's lambda still works because it writes through delegated state holders rather
 * than copied values.
 */
@Composable
fun DismissKeyboardTouchLayer(
    modifier: Modifier,
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures(onTap = { onDismiss() })
        },
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/**
 * Places the back button at the start edge and the title centered across the full width. On small
 * phones the title shrinks to 15sp and the button receives 2dp instead of 0dp as its third
 * argument.
 */
@Composable
fun FeedbackNavigationBar(
    onBack: () -> Unit,
    isSmallPhone: Boolean,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        LumaQBackButton(
            onBack,
            Modifier.align(Alignment.CenterStart),
            if (isSmallPhone) 2.dp else 0.dp,
        )
        Text(
            text = stringResource(R.string.settings_feedback),
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = if (isSmallPhone) 15.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Owns the form state and wires every child. Submission is allowed only when both text fields hold
 * non-blank text and no submit is already running. The screen calls onBack only after
 * viewModel.submit reports success.
 */
@Composable
fun FeedbackScreen(
    viewModel: FeedbackViewModel,
    onBack: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so text and picked images are kept across
    // recompositions but not across activity recreation.
    var problemText by remember { mutableStateOf(TextFieldValue("")) }
    var contactText by remember { mutableStateOf(TextFieldValue("")) }
    var imageUris by remember { mutableStateOf(emptyList<Uri>()) }
    var submitting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // smallestScreenWidthDp does not depend on orientation, so the compact choice does not flip on
    // rotation. The > 0 test keeps an undefined value (0) from counting as a small phone.
    val smallestWidthDp = LocalConfiguration.current.smallestScreenWidthDp
    // Compact layout for devices narrower than 375dp
    val isSmallPhone = smallestWidthDp > 0 && smallestWidthDp < 375
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // contactFocused drives the LaunchedEffect below, and the tap layer resets it to false when
    // the user dismisses the keyboard.
    var contactFocused by remember { mutableStateOf(false) }
    // Holds the scroll started from the contact field's focus callback, so a new focus or a
    // dismiss can cancel it.
    var scrollJob by remember { mutableStateOf<Job?>(null) }

    // The contract lets one pick return at most 9 images. The result is appended to the current
    // list and cut to 9, so with 7 chosen and 5 newly picked only the first 2 new ones are kept.
    // Repeated picks of the same image are not filtered.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris ->
        imageUris = (imageUris + uris).take(9)
    }
    // Refuses to open the picker when the list is already full; the strip also hides its add tile
    // in that state. ImageOnly limits the picker to images.
    val onAddImages = {
        if (imageUris.size < 9) {
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // Text made only of whitespace counts as empty, e.g. "   " leaves filled false. Images are
    // optional.
    val filled = problemText.text.trim().isNotEmpty() && contactText.text.trim().isNotEmpty()
    val canSubmit = filled && !submitting

    // Keep the contact field visible above the keyboard while it has focus
    LaunchedEffect(contactFocused) {
        // Keyed on contactFocused, so each change restarts the effect and losing focus cancels an
        // unfinished scroll. It runs alongside scrollJob, and both animate to the same maxValue.
        if (contactFocused) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // The background is applied before the inset paddings, so it also fills behind the system
    // bars. imePadding shrinks the content area while the keyboard is open. The dismiss handler
    // clears focus, hides the keyboard, stops any pending scroll and resets contactFocused
    // together.
    DismissKeyboardTouchLayer(
        modifier = Modifier
            .fillMaxSize()
            .background(LumaQBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        onDismiss = {
            focusManager.clearFocus()
            keyboardController?.hide()
            scrollJob?.cancel()
            scrollJob = null
            contactFocused = false
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            FeedbackNavigationBar(onBack = onBack, isSmallPhone = isSmallPhone)
            // weight(1f) gives the scrolling form only the height left after the nav bar and the
            // submit button, so the button stays pinned at the bottom while the fields scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = ScreenPadding),
            ) {
                Spacer(modifier = Modifier.height(ScreenPadding))
                RequiredTitle(
                    text = stringResource(R.string.settings_feedback_problem_title),
                    isSmallPhone = isSmallPhone,
                )
                Spacer(modifier = Modifier.height(12.dp))
                ProblemInput(
                    value = problemText,
                    isSmallPhone = isSmallPhone,
                    onValueChange = { problemText = it },
                )
                Spacer(modifier = Modifier.height(ScreenPadding))
                UploadTitle(imageCount = imageUris.size, isSmallPhone = isSmallPhone)
                Spacer(modifier = Modifier.height(12.dp))
                // Removal uses list minus, which drops only the first matching Uri, so a duplicate
                // image stays until it is removed again.
                UploadImageStrip(
                    imageUris = imageUris,
                    isSmallPhone = isSmallPhone,
                    onAddClick = onAddImages,
                    onRemoveUri = { uri -> imageUris = imageUris - uri },
                )
                Spacer(modifier = Modifier.height(ScreenPadding))
                RequiredTitle(
                    text = stringResource(R.string.settings_feedback_contact_title),
                    isSmallPhone = isSmallPhone,
                )
                Spacer(modifier = Modifier.height(12.dp))
                SingleLineInput(
                    value = contactText,
                    isSmallPhone = isSmallPhone,
                    onValueChange = { contactText = it },
                    placeholder = stringResource(R.string.settings_feedback_contact_placeholder),
                    onFocusChange = { focused ->
                        contactFocused = focused
                        if (focused) {
                            // Cancels the previous scroll first, so two animations never drive
                            // scrollState at the same time.
                            scrollJob?.cancel()
                            scrollJob = scope.launch {
                                scrollState.animateScrollTo(scrollState.maxValue)
                            }
                        }
                    },
                )
                Spacer(modifier = Modifier.height(ScreenPadding))
            }
            // enabled receives filled, not canSubmit, so the button stays clickable while a submit
            // runs. The canSubmit check inside onClick is what blocks a second request.
            SubmitButton(
                enabled = filled,
                submitting = submitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ScreenPadding),
                isSmallPhone = isSmallPhone,
                onClick = {
                    if (canSubmit) {
                        submitting = true
                        // Runs in the composition's scope, so leaving the screen cancels the
                        // request. On a false result the form keeps its contents and the button
                        // becomes usable again.
                        scope.launch {
                            val success = viewModel.submit(
                                context,
                                problemText.text.trim(),
                                contactText.text.trim(),
                                imageUris,
                            )
                            // Reset before navigating, so the label returns to the submit text
                            // whether or not the request succeeded.
                            submitting = false
                            if (success) {
                                onBack()
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Shows the upload title followed by the count against the nine-image limit, e.g. 3 images renders
 * "（3/9）".
 */
@Composable
fun UploadTitle(
    imageCount: Int,
    isSmallPhone: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.settings_feedback_upload_title),
            color = Color.White,
            fontSize = if (isSmallPhone) 15.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        Spacer(modifier = Modifier.width(if (isSmallPhone) 7.dp else 8.dp))
        Text(
            text = "（$imageCount/9）",
            color = LumaQTextPrimary,
            fontSize = if (isSmallPhone) 15.sp else 16.sp,
            lineHeight = 24.sp,
        )
    }
}

/**
 * Appends a space and a red asterisk span to mark the field as required. The Text's White color
 * applies only to the unstyled part.
 */
@Composable
fun RequiredTitle(
    text: String,
    isSmallPhone: Boolean,
) {
    val annotatedText = buildAnnotatedString {
        append(text)
        append(" ")
        withStyle(SpanStyle(color = Color(0xFFF53F3F))) {
            append("*")
        }
    }
    Text(
        text = annotatedText,
        color = Color.White,
        fontSize = if (isSmallPhone) 15.sp else 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )
}

/**
 * OptIn is needed because LocalOverscrollConfiguration is experimental.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UploadImageStrip(
    imageUris: List<Uri>,
    isSmallPhone: Boolean,
    onAddClick: () -> Unit,
    onRemoveUri: (Uri) -> Unit,
) {
    // Providing null disables the overscroll effect for this row only.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (isSmallPhone) 10.dp else 11.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The add tile comes first and disappears at 9 images. The row therefore holds n + 1
            // tiles when n < 9, and exactly 9 tiles when full.
            if (imageUris.size < 9) {
                item {
                    UploadPlaceholder(
                        isSmallPhone = isSmallPhone,
                        onClick = onAddClick,
                    )
                }
            }
            // No keys are given, so items are tracked by position. After a removal, later slots
            // move up, and their AndroidViews receive the new uri through update.
            items(imageUris) { uri ->
                UploadThumbnail(
                    uri = uri,
                    isSmallPhone = isSmallPhone,
                    onDelete = { onRemoveUri(uri) },
                )
            }
        }
    }
}

/**
 * Uses the same size and corner radius as UploadThumbnail, so the add tile lines up with the
 * thumbnails.
 */
@Composable
fun UploadPlaceholder(
    isSmallPhone: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before clickable, so the ripple and the touch area follow the rounded corners.
    Box(
        modifier = Modifier
            .size(if (isSmallPhone) 82.dp else 88.dp)
            .clip(RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.feedback_upload),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Draws one picked image cropped to a rounded square, with a delete button in the top-end corner.
 */
@Composable
fun UploadThumbnail(
    uri: Uri,
    isSmallPhone: Boolean,
    onDelete: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(if (isSmallPhone) 82.dp else 88.dp)
            .clip(RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp))
            .background(Color.Black.copy(alpha = 0.08f))
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.14f),
                shape = RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp),
            ),
    ) {
        // factory creates the ImageView once per slot. update runs again whenever uri changes,
        // which reloads the image when a slot is reused.
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.setImageURI(uri) },
        )
        // Declared after the image, so it draws on top. Its 20dp clickable area is inset 6dp from
        // the corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(20.dp)
                .clickable(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.feedback_delete),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Fixed-height multi-line field with a live character counter. Edits that would push the text past
 * 140 characters are ignored.
 */
@Composable
fun ProblemInput(
    value: TextFieldValue,
    isSmallPhone: Boolean,
    onValueChange: (TextFieldValue) -> Unit,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }

    // The clickable Box moves focus into the text field, so a tap anywhere in the padded frame
    // starts editing, not just a tap on the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isSmallPhone) 160.dp else 170.dp)
            .clip(RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp))
            .background(LumaQGlass)
            .border(
                width = 1.dp,
                color = LumaQDivider,
                shape = RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp),
            )
            .clickable(onClick = { focusRequester.requestFocus() })
            .padding(if (isSmallPhone) 14.dp else 16.dp),
    ) {
        // Rejects an oversized edit instead of truncating it. Pasting 150 characters into an empty
        // field leaves it unchanged, and the limit counts String.length (UTF-16 units).
        BasicTextField(
            value = value,
            onValueChange = { if (it.text.length <= 140) onValueChange(it) },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .padding(end = 4.dp, bottom = 24.dp),
            textStyle = TextStyle(
                color = Color.White,
                fontSize = if (isSmallPhone) 13.sp else 14.sp,
                lineHeight = if (isSmallPhone) 19.sp else 20.sp,
            ),
            cursorBrush = SolidColor(LumaQAccentPale),
        )
        // The placeholder overlays the empty field at the Box's top-start, so it disappears as
        // soon as one character is typed.
        if (value.text.isEmpty()) {
            Text(
                text = stringResource(R.string.settings_feedback_problem_placeholder),
                color = LumaQTextPrimary,
                fontSize = if (isSmallPhone) 13.sp else 14.sp,
                lineHeight = if (isSmallPhone) 19.sp else 20.sp,
            )
        }
        // Counts the same String.length used by the limit, e.g. "hello" shows 5/140.
        Text(
            text = "${value.text.length}/140",
            modifier = Modifier.align(Alignment.BottomEnd),
            color = LumaQTextPrimary,
            fontSize = if (isSmallPhone) 13.sp else 14.sp,
            lineHeight = if (isSmallPhone) 19.sp else 20.sp,
        )
    }
}

/**
 * Fixed-height single-line field with an overlaid placeholder. It has no length limit and reports
 * focus changes so the screen can scroll.
 */
@Composable
fun SingleLineInput(
    value: TextFieldValue,
    isSmallPhone: Boolean,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    onFocusChange: (Boolean) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isSmallPhone) 60.dp else 64.dp)
            .clip(RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp))
            .background(LumaQGlass)
            .border(
                width = 1.dp,
                color = LumaQDivider,
                shape = RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp),
            )
            .clickable(onClick = { focusRequester.requestFocus() })
            .padding(horizontal = if (isSmallPhone) 14.dp else 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { onFocusChange(it.isFocused) },
            textStyle = TextStyle(
                color = Color.White,
                fontSize = if (isSmallPhone) 13.sp else 14.sp,
                lineHeight = if (isSmallPhone) 19.sp else 20.sp,
            ),
            cursorBrush = SolidColor(LumaQAccentPale),
        )
        // The placeholder overlays the empty field at the start, centered vertically by the Box
        // alignment.
        if (value.text.isEmpty()) {
            Text(
                text = placeholder,
                color = LumaQTextPrimary,
                fontSize = if (isSmallPhone) 13.sp else 14.sp,
                lineHeight = if (isSmallPhone) 19.sp else 20.sp,
            )
        }
    }
}

/**
 * Always draws an opaque accent background. Only the label changes: it dims to half alpha when
 * disabled and switches to the submitting text while a request runs.
 */
@Composable
fun SubmitButton(
    enabled: Boolean,
    submitting: Boolean,
    modifier: Modifier,
    isSmallPhone: Boolean,
    onClick: () -> Unit,
) {
    // Drops from ButtonHeight (56dp) to 52dp on small phones.
    val buttonHeight = if (isSmallPhone) 52.dp else ButtonHeight

    Box(
        modifier = modifier
            .height(buttonHeight)
            .clip(RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp))
            .background(LumaQAccentPale.copy(alpha = 1f))
            .border(
                width = 1.dp,
                color = LumaQDivider,
                shape = RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp),
            )
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(
                if (submitting) {
                    R.string.settings_feedback_submitting
                } else {
                    R.string.common_submit
                },
            ),
            color = Color.White.copy(alpha = if (enabled) 1f else 0.5f),
            fontSize = if (isSmallPhone) 15.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
    }
}
