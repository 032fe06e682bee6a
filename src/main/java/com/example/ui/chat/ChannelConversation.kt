/*
 * Renders one chat channel: a header, a banner for the last pinned message, download progress, the
 * message list and either the composer or a notice that only supervisors may send. Permissions are
 * worked out once from the channel flags and canManageChats, then passed down as booleans to each
 * bubble and to the composer. Selection, download progress and the media preview dialog live in
 * this composable and are shared with each bubble through callbacks. An attachment download either
 * goes to onDownloadSharedFile for a matched Drive file or runs triggerAttachmentDownload, which
 * updates the progress holders and ends by opening the saved file in the in-app viewer or in an
 * outside app.
 */
package com.example.ui.chat

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType
import com.example.data.model.DriveFile
import com.example.data.model.MessageReactions
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.ui.components.InAppMediaPreviewDialog
import com.example.ui.components.InAppMediaPreviewRequest
import com.example.ui.theme.LocalGlassTokens
import com.example.util.FileStorageHelper
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private val urlRegex = Regex("https?://\\S+")

/**
 * One open channel: pinned banner, messages in the order given, the selected message's emoji tray
 * and actions, and the composer (closed for members when the channel doesn't let them send).
 */
@Composable
internal fun ChannelConversation(
    channel: StudyChannel,
    messagesState: UiState<List<ChatMessage>>,
    currentUserId: String,
    canManageChats: Boolean,
    canPinAndDelete: Boolean,
    replyingToMessage: ChatMessage?,
    onBack: () -> Unit,
    onSendMessage: (String, String) -> Unit,
    onReplyToSelected: (ChatMessage?) -> Unit,
    onUnsendMessage: (String, String) -> Unit,
    onTogglePinMessage: (ChatMessage) -> Unit,
    onToggleReaction: (ChatMessage, String) -> Unit,
    onUnpinAll: () -> Unit,
    onUploadLocalFile: (String) -> Unit,
    onAddLinkClick: (String) -> Unit,
    onShareDriveFile: () -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    driveFiles: List<DriveFile>,
    onOpenDriveFile: (DriveFile) -> Unit,
    onDownloadSharedFile: (DriveFile) -> Unit
) {
    val tokens = LocalGlassTokens.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While this conversation is composed, the system back gesture runs onBack instead of the
    // default back behaviour.
    BackHandler(onBack = onBack)

    // Loading and Error both give an empty list here; their own indicators are chosen further down
    // from messagesState itself.
    val messages = (messagesState as? UiState.Success)?.data ?: emptyList()
    // Members may send only when the channel allows it, while managers always can.
    val canSend = channel.allowMembersSend || canManageChats
    // Media needs both rights. For a non-manager with allowMembersSend true and allowMembersMedia
    // false, canSend is true and canSendMedia is false, so the composer shows only the link item.
    // For a manager, both are true whatever the channel flags say.
    val canSendMedia = canSend && (channel.allowMembersMedia || canManageChats)
    // Keyed on the channel id, so the selection is dropped when a different channel is shown in
    // the same place.
    var selectedMessageId by remember(channel.id) { mutableStateOf<String?>(null) }

    // These three holders are shared with triggerAttachmentDownload, which receives them as
    // MutableState objects so its progress and result show up in this screen.
    val downloadProgress = remember { mutableStateOf(0f) }
    val isDownloadingAttachment = remember { mutableStateOf(false) }
    val downloadedChatFile = remember { mutableStateOf<File?>(null) }
    // When non-null, the media preview dialog is shown; dismissing the dialog sets it back to
    // null.
    var previewRequest by remember { mutableStateOf<InAppMediaPreviewRequest?>(null) }

    val listState = rememberLazyListState()
    // Keyed on the message count, so the list jumps to the last item whenever messages are added
    // or removed, but not when a message changes without the count changing.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize().testTag("chat_conversation_${channel.id}")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_back_button")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "رجوع", tint = tokens.textPrimary)
            }
            ChannelIcon(channel.avatarColor, channel.iconKey, channel.iconBase64, size = 36.dp)
            Column(Modifier.weight(1f)) {
                Text(channel.title, color = tokens.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1)
                if (channel.subtitle.isNotBlank()) {
                    Text(channel.subtitle, color = tokens.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
        }

        // Picks the last pinned message in list order. With pinned messages at positions 2 and 7,
        // the banner shows the one at 7.
        val pinned = messages.lastOrNull { it.isPinned }
        if (pinned != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.glassElevated)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("chat_pinned_banner"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.PushPin, contentDescription = null, tint = tokens.textSecondary, modifier = Modifier.size(16.dp))
                // A pinned message with blank text, such as a bare attachment, shows its
                // attachment name instead.
                Text(
                    pinned.text.ifBlank { pinned.attachmentName },
                    color = tokens.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                )
                // Unpinning every message is offered only to users with pin and delete rights.
                if (canPinAndDelete) {
                    TextButton(onClick = onUnpinAll) { Text("إلغاء تثبيت الكل") }
                }
            }
        }

        if (isDownloadingAttachment.value) {
            LinearProgressIndicator(
                progress = { downloadProgress.value },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
        // After a download completes, the saved file's name stays on screen until the holder is
        // changed again.
        downloadedChatFile.value?.let { file ->
            Text(
                "تم تحميل الملف: ${file.name}",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp).testTag("chat_downloaded_file")
            )
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The list is composed only for Success; Loading shows a centred spinner and Error
            // shows the message text.
            if (messagesState is UiState.Loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (messagesState is UiState.Error) {
                Text(messagesState.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying items by message id lets per-bubble remembered state, such as the
                    // swipe offset, follow its message when others are inserted or removed.
                    items(messages, key = { it.id }) { message ->
                        val isMine = message.userId == currentUserId
                        // A file shared from the Drive carries no payload of its own: it is the user's Drive file of that name.
                        val sharedFile = driveFiles.find {
                            // All four checks must hold: the message is of the FILE type, and the
                            // name, mime type and remote URL all equal the Drive file's. If
                            // nothing matches, sharedFile is null, so the attachment is not
                            // clickable and downloads go through triggerAttachmentDownload.
                            message.messageType == ChatMessageType.FILE.key && it.name == message.attachmentName &&
                                it.mimeType == message.attachmentMime && it.remoteUrl == message.remoteUrl
                        }
                        // A message may be deleted by its sender or by anyone with pin and delete
                        // rights; every action clears the selection after calling its handler.
                        MessageBubble(
                            message = message,
                            isMine = isMine,
                            currentUserId = currentUserId,
                            isSelected = selectedMessageId == message.id,
                            canReply = canSend,
                            canPin = canPinAndDelete,
                            canDelete = isMine || canPinAndDelete,
                            onClick = { selectedMessageId = if (selectedMessageId == message.id) null else message.id },
                            onReply = { onReplyToSelected(message); selectedMessageId = null },
                            onReact = { emoji -> onToggleReaction(message, emoji); selectedMessageId = null },
                            onTogglePin = { onTogglePinMessage(message); selectedMessageId = null },
                            onDelete = { onUnsendMessage(channel.id, message.id); selectedMessageId = null },
                            onOpenUrl = onOpenExternalUrl,
                            onOpenAttachment = sharedFile?.let { { onOpenDriveFile(it) } },
                            onDownload = download@{
                                // The selection is cleared first, so the action row closes
                                // whichever download path follows.
                                selectedMessageId = null
                                // A matched Drive file is handed to the caller, and none of the
                                // local progress state is touched.
                                if (sharedFile != null) return@download onDownloadSharedFile(sharedFile)
                                isDownloadingAttachment.value = true
                                // Starts the bar at 5% so it is visibly non-empty before the first
                                // real progress update arrives.
                                downloadProgress.value = 0.05f
                                // Launched in the conversation-level scope rather than the
                                // bubble's, so scrolling the bubble out of the lazy list does not
                                // cancel the download.
                                scope.launch {
                                    triggerAttachmentDownload(
                                        context = context,
                                        message = message,
                                        openSavedAttachment = { file ->
                                            // Pictures and videos open in the app's viewer, other files in an outside app.
                                            if (message.isImageAttachment() || message.isVideoAttachment()) {
                                                // Setting this state opens the preview dialog below.
                                                // The title falls back to the saved file's name when
                                                // the attachment name is blank.
                                                previewRequest = InAppMediaPreviewRequest(
                                                    title = message.attachmentName.ifBlank { file.name },
                                                    isVideo = message.isVideoAttachment(),
                                                    localPath = file.absolutePath,
                                                    mimeType = message.attachmentMime,
                                                    sizeBytes = file.length()
                                                )
                                            } else {
                                                // Non-media files go to openSavedFile, which shows a
                                                // toast when no outside app opens them.
                                                openSavedFile(context, file, message.attachmentMime)
                                            }
                                        },
                                        downloadProgress = downloadProgress,
                                        isDownloadingAttachment = isDownloadingAttachment,
                                        downloadedChatFile = downloadedChatFile,
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }

        // The dialog's external-open action rebuilds a File from the stored local path and uses
        // the same helper as the download path.
        previewRequest?.let { request ->
            InAppMediaPreviewDialog(
                request = request,
                onDismiss = { previewRequest = null },
                onOpenExternal = { openSavedFile(context, File(request.localPath), request.mimeType) }
            )
        }

        // Without send rights, the composer is replaced by a notice, so neither text nor
        // attachments can be sent from this screen.
        if (!canSend) {
            Text(
                "الإرسال في هذه المجموعة متاح للمشرفين فقط",
                color = tokens.textSecondary,
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("chat_send_disabled")
            )
        } else {
            ChatComposer(
                channelId = channel.id,
                replyingToMessage = replyingToMessage,
                canSendMedia = canSendMedia,
                onSendMessage = onSendMessage,
                onCancelReply = { onReplyToSelected(null) },
                onUploadLocalFile = onUploadLocalFile,
                onAddLinkClick = onAddLinkClick,
                onShareDriveFile = onShareDriveFile
            )
        }
    }
}

/**
 * When FileStorageHelper.openLocalFile returns false, a short toast says the file was saved to
 * Downloads; when it returns true, nothing more happens here.
 */
private fun openSavedFile(context: android.content.Context, file: File, mime: String) {
    if (!FileStorageHelper.openLocalFile(context, file.absolutePath, mime)) {
        Toast.makeText(context, "تم حفظ الملف في التنزيلات", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Draws one message: sender, reply quote, attachment, text, link, pin mark and time, then reaction
 * chips. When selected, it also shows the emoji tray and the action buttons allowed by the flags
 * passed in. A horizontal swipe moves the bubble and can trigger a reply.
 */
@Composable
private fun MessageBubble(
    message: ChatMessage,
    isMine: Boolean,
    currentUserId: String,
    isSelected: Boolean,
    canReply: Boolean,
    canPin: Boolean,
    canDelete: Boolean,
    onClick: () -> Unit,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenAttachment: (() -> Unit)?,
    onDownload: () -> Unit
) {
    val tokens = LocalGlassTokens.current
    val scope = rememberCoroutineScope()
    // Horizontal displacement of the bubble in pixels, remembered for each bubble and applied
    // through the offset modifier below.
    val swipeOffsetX = remember { Animatable(0f) }
    // Decides both whether the attachment preview is drawn and whether the download button is
    // offered.
    val hasAttachment = message.attachmentName.isNotBlank() || message.isImageAttachment()

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .offset { IntOffset(swipeOffsetX.value.roundToInt(), 0) }
                .pointerInput(message.id, canReply) {
                    // Dragging a bubble sideways past the threshold starts a reply to it.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // The reply fires only past 96 pixels in either direction and only
                                // when replies are allowed; the offset springs back either way. A
                                // 120px drag replies, while an 80px drag just snaps back.
                                if (canReply && abs(swipeOffsetX.value) > 96f) onReply()
                                resetSwipeOffset(swipeOffsetX)
                            }
                        },
                        onDragCancel = { scope.launch { resetSwipeOffset(swipeOffsetX) } }
                    ) { change, dragAmount ->
                        change.consume()
                        // Each drag step is added to the current offset and clamped to ±140. At
                        // 130 with a 30px step, the result is 160 clamped to 140. The detector
                        // restarts whenever message.id or canReply change, because they key the
                        // pointerInput.
                        scope.launch { snapSwipeOffset(swipeOffsetX, (swipeOffsetX.value + dragAmount).coerceIn(-140f, 140f)) }
                    }
                }
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (isMine) tokens.outgoingBubble else tokens.incomingBubble)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("chat_message_${message.id}")
        ) {
            // Sender names are shown only on other people's messages; your own bubbles omit them.
            if (!isMine && message.senderName.isNotBlank()) {
                Text(message.senderName, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = tokens.textSecondary)
            }
            if (message.replyToMessageId.isNotBlank()) {
                Text(
                    "↩ ${message.replyToPreview}",
                    style = MaterialTheme.typography.bodySmall,
                    color = tokens.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("chat_reply_quote_${message.id}")
                )
            }
            if (hasAttachment) {
                // onOpenAttachment is non-null only for a matched Drive file, which makes the
                // attachment row clickable.
                AttachmentPreview(message, onOpenAttachment)
            }
            if (message.text.isNotBlank()) {
                Text(message.text, color = if (isMine) MaterialTheme.colorScheme.onPrimary else tokens.textPrimary)
            }
            // The button opens only the first URL found, even when the text holds several.
            urlRegex.find(message.text)?.let { match ->
                Text(
                    "فتح الرابط",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onOpenUrl(match.value) }.padding(top = 4.dp)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (message.isPinned) {
                    Icon(Icons.Rounded.PushPin, contentDescription = "رسالة مثبتة", tint = tokens.textSecondary, modifier = Modifier.size(12.dp))
                }
                Text(FileStorageHelper.formatTime(message.createdAt), style = MaterialTheme.typography.labelSmall, color = tokens.textSecondary)
            }
        }
        if (message.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                // Reactions map each user to one emoji, as the tray lookup by user id shows. The
                // values are counted per emoji, so {u1:👍, u2:👍, u3:❤} gives the chips "👍 2" and "❤
                // 1". Tapping a chip sends that emoji to onReact.
                message.reactions.values.groupingBy { it }.eachCount().forEach { (emoji, count) ->
                    Text(
                        "$emoji $count",
                        fontSize = 13.sp,
                        color = tokens.textPrimary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(tokens.glassElevated)
                            .clickable { onReact(emoji) }
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                            .testTag("chat_reaction_${message.id}_$emoji")
                    )
                }
            }
        }
        if (isSelected) {
            // The tray is given the current user's own reaction, or an empty string when they have
            // none.
            EmojiTray(selectedEmoji = message.reactions[currentUserId] ?: "", onPick = onReact)
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                if (canReply) TextButton(onClick = onReply) { Text("رد") }
                if (canPin) TextButton(onClick = onTogglePin) { Text(if (message.isPinned) "إلغاء التثبيت" else "تثبيت") }
                if (hasAttachment) TextButton(onClick = onDownload) { Text("تحميل") }
                // The same delete handler is used for both cases. The label reads as unsend for
                // your own message and as delete for anyone else's.
                if (canDelete) TextButton(onClick = onDelete) { Text(if (isMine) "إلغاء الإرسال" else "حذف") }
            }
        }
    }
}

@Composable
private fun AttachmentPreview(message: ChatMessage, onOpen: (() -> Unit)?) {
    val tokens = LocalGlassTokens.current
    // Decoding is redone only when the id, local path or thumbnail change. A local file that
    // exists is preferred. If it is missing, or if decodeFile returns null, the base64 thumbnail
    // is used. Non-image attachments give no bitmap.
    val bitmap = remember(message.id, message.attachmentLocalUri, message.thumbnailBase64) {
        if (!message.isImageAttachment()) null
        else message.attachmentLocalUri.takeIf { it.isNotBlank() && File(it).exists() }
            ?.let { BitmapFactory.decodeFile(it) }
            ?: FileStorageHelper.decodeBase64Bitmap(message.thumbnailBase64)
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = message.attachmentName,
            contentScale = ContentScale.Crop,
            modifier = Modifier.widthIn(max = 240.dp).heightIn(max = 180.dp).clip(RoundedCornerShape(12.dp))
        )
    }
    // The row is clickable and tagged only when an open action is supplied; otherwise it uses a
    // plain Modifier.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = onOpen?.let { Modifier.clickable(onClick = it).testTag("chat_open_shared_${message.id}") } ?: Modifier
    ) {
        Icon(Icons.Rounded.AttachFile, contentDescription = null, tint = tokens.textSecondary, modifier = Modifier.size(14.dp))
        Text(
            message.attachmentName.ifBlank { "صورة" },
            color = tokens.textPrimary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The size is appended only when it is positive, so zero or unknown sizes show just the
        // name.
        if (message.attachmentSizeBytes > 0) {
            Text(
                " • ${FileStorageHelper.formatSize(message.attachmentSizeBytes)}",
                color = tokens.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The supported reactions; each springs into place in turn and the user's current one stands out. */
@Composable
private fun EmojiTray(selectedEmoji: String, onPick: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp).testTag("chat_emoji_tray"),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        MessageReactions.SUPPORTED.forEachIndexed { index, emoji ->
            val animScale = remember { Animatable(0.6f) }
            val animOffsetY = remember { Animatable(18f) }
            // Keyed on the selected emoji, so every item's animation runs again when the user's
            // reaction changes. Each item's scale starts at 0.6 and its offset at 18.
            LaunchedEffect(selectedEmoji) {
                animateEmojiTrayItem(index, animScale, selectedEmoji, emoji, animOffsetY)
            }
            Text(
                emoji,
                fontSize = 22.sp,
                modifier = Modifier
                    .graphicsLayer {
                        // The animated values are read inside graphicsLayer, so each animation
                        // frame updates the layer rather than recomposing the Text.
                        scaleX = animScale.value
                        scaleY = animScale.value
                        translationY = animOffsetY.value
                    }
                    .clickable { onPick(emoji) }
                    .testTag("chat_emoji_$index")
            )
        }
    }
}

@Composable
private fun ChatComposer(
    channelId: String,
    replyingToMessage: ChatMessage?,
    canSendMedia: Boolean,
    onSendMessage: (String, String) -> Unit,
    onCancelReply: () -> Unit,
    onUploadLocalFile: (String) -> Unit,
    onAddLinkClick: (String) -> Unit,
    onShareDriveFile: () -> Unit
) {
    val tokens = LocalGlassTokens.current
    // Keyed on the channel id, so an unsent draft is discarded when another channel is opened.
    var text by remember(channelId) { mutableStateOf("") }
    var attachMenuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        replyingToMessage?.let { reply ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(tokens.glassElevated)
                    .padding(start = 12.dp)
                    .testTag("chat_reply_preview"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "رد على ${reply.senderName}: ${reply.text.ifBlank { reply.attachmentName }}",
                    color = tokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onCancelReply) {
                    Icon(Icons.Rounded.Close, contentDescription = "إلغاء الرد", tint = tokens.textSecondary)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attachMenuOpen = true }, modifier = Modifier.testTag("chat_attach_button")) {
                    Icon(Icons.Rounded.AttachFile, contentDescription = "إرفاق", tint = tokens.textPrimary)
                }
                DropdownMenu(expanded = attachMenuOpen, onDismissRequest = { attachMenuOpen = false }) {
                    // Image upload and Drive sharing appear only with media rights, while sending
                    // a link is always offered.
                    if (canSendMedia) {
                        DropdownMenuItem(text = { Text("إرسال صورة") }, onClick = { attachMenuOpen = false; onUploadLocalFile(channelId) })
                    }
                    DropdownMenuItem(text = { Text("إرسال رابط") }, onClick = { attachMenuOpen = false; onAddLinkClick(channelId) })
                    if (canSendMedia) {
                        DropdownMenuItem(text = { Text("مشاركة ملف من الدرايف") }, onClick = { attachMenuOpen = false; onShareDriveFile() })
                    }
                }
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("اكتب رسالة…") },
                maxLines = 4,
                modifier = Modifier.weight(1f).testTag("chat_message_input")
            )
            // The trimmed text is sent and the field is then cleared. The button is disabled while
            // the text is blank, so whitespace-only messages cannot be sent.
            IconButton(
                onClick = {
                    onSendMessage(channelId, text.trim())
                    text = ""
                },
                enabled = text.isNotBlank(),
                modifier = Modifier.testTag("chat_send_button")
            ) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "إرسال", tint = tokens.textPrimary)
            }
        }
    }
}
