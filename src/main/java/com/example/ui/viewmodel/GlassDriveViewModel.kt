/*
 * Holds one user's workspace state and actions. Repository polling flows are turned into hot
 * shared sources, then combined with favorites, read counts and local selections such as the open
 * folder, the open channel and the reply target into StateFlows that start at construction. Action
 * methods read those selections when they run and send repository writes through runAction, which
 * reports each outcome on uiMessages. The init block starts collectors that turn source changes
 * into notification events and keep the open channel in step. The init block must come after every
 * property it reads, because Kotlin runs initializers in the order they are written.
 */
package com.example.ui.viewmodel

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.Session
import com.example.data.model.ChatMessage
import com.example.data.model.ChatMessageType
import com.example.data.model.DriveFile
import com.example.data.model.DriveFileType
import com.example.data.model.DriveFolder
import com.example.data.model.GlassColorKey
import com.example.data.model.StudyChannel
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserRole
import com.example.data.preferences.OfflineDownloadedFile
import com.example.data.preferences.OfflineDownloadsStore
import com.example.data.repository.GlassDriveRepository
import com.example.util.AppNotificationEvent
import com.example.util.FileStorageHelper
import com.example.util.PickedVaultFile
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State and actions of one signed-in user's workspace: drive, chats, users, profile and the
 * in-app notification events. Created per user id by MainActivity's factory.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class GlassDriveViewModel(
    val repository: GlassDriveRepository,
    val currentUserId: String,
    private val offlineStore: OfflineDownloadsStore,
) : ViewModel() {

    // ── ui messages and notification events ─────────────────
    internal val _uiMessages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * Replay is zero, so a message emitted while no screen collects is lost. The 16-slot buffer
     * lets tryEmit succeed and lets emit continue without suspending while a collector is slow,
     * until 16 messages are pending.
     */
    val uiMessages: SharedFlow<String> = _uiMessages.asSharedFlow()
    /**
     * tryEmit returns false and drops the event once 64 undelivered events are buffered.
     */
    internal val _notificationEvents = MutableSharedFlow<AppNotificationEvent>(extraBufferCapacity = 64)
    val notificationEvents: SharedFlow<AppNotificationEvent> = _notificationEvents.asSharedFlow()
    /**
     * Passed through from the repository unchanged.
     */
    val syncErrors: StateFlow<Map<String, String>> = repository.syncErrors

    // ── sources shared by the states and the notifiers (one polling loop each, off the main thread) ──
    private val foldersSource = repository.observeFolders(currentUserId).catch { logFolderObserveError(it) }
        .flowOn(Dispatchers.IO).shareIn(viewModelScope, SharingStarted.Eagerly, 1)
    /**
     * flowOn moves the repository polling onto IO. shareIn with Eagerly starts it at construction,
     * and replay 1 hands the latest list to each later collector, such as filesState, the file
     * notifier and downloadFolderForOffline.
     */
    private val filesSource = repository.observeFiles(currentUserId).catch { ObserveFilesErrorLogger()(this, it) }
        .flowOn(Dispatchers.IO).shareIn(viewModelScope, SharingStarted.Eagerly, 1)
    /**
     * Shared the same way. It feeds channelsState, the message notifier and the channel id list.
     */
    private val channelsSource = repository.observeChannels(currentUserId).flowOn(Dispatchers.IO)
        .shareIn(viewModelScope, SharingStarted.Eagerly, 1)
    /**
     * Not shared, so foldersState and filesState each collect it on their own, and
     * observeFavorites is subscribed twice.
     */
    private val favoritesSource = repository.observeFavorites(currentUserId).catch { FavoritesErrorHandler()(this, it) }

    // ── drive ────────────────────────────────────────────────
    internal val _currentFolderId = MutableStateFlow(DriveFolder.ROOT_FOLDER_ID)
    /**
     * Starts at the root id. navigateToFolder maps a blank id back to root, so the value is never
     * blank.
     */
    val currentFolderId: StateFlow<String> = _currentFolderId.asStateFlow()
    private val _driveSearchQuery = MutableStateFlow("")
    val driveSearchQuery: StateFlow<String> = _driveSearchQuery.asStateFlow()
    private val _driveFilter = MutableStateFlow(DriveFilter.ALL)
    val driveFilter: StateFlow<DriveFilter> = _driveFilter.asStateFlow()
    internal val _downloadingFileIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Ids of files with a downloadFile call in flight. Screens can use it to show progress per
     * file.
     */
    val downloadingFileIds: StateFlow<Set<String>> = _downloadingFileIds.asStateFlow()
    /**
     * Passed through from the offline store unchanged.
     */
    val offlineFilesState: StateFlow<List<OfflineDownloadedFile>> = offlineStore.offlineFiles

    /**
     * combine waits for one value from each side, so the state stays Loading until favorites has
     * emitted as well. After that, a change on either side reruns mapFoldersState with the latest
     * of both. Once catch has emitted Error, the flow is done and stateIn keeps that Error.
     */
    val foldersState: StateFlow<UiState<List<DriveFolder>>> =
        combine(foldersSource, favoritesSource) { list, favs -> mapFoldersState(list, favs) }
            .catch { emit(mapFlowError("observeFolders", it)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * Same shape as foldersState: files joined with favorites, Loading until both have emitted,
     * and an Error kept once caught.
     */
    val filesState: StateFlow<UiState<List<DriveFile>>> =
        combine(filesSource, favoritesSource) { list, favs -> FilesStateMapper()(list, favs) }
            .catch { emit(mapFlowError("observeFiles", it)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    // ── chats ────────────────────────────────────────────────
    private val _chatSearchQuery = MutableStateFlow("")
    /**
     * Only stored here for the chat screens. No flow in this class reads it.
     */
    val chatSearchQuery: StateFlow<String> = _chatSearchQuery.asStateFlow()
    private val _activeChannelId = MutableStateFlow<String?>(null)
    /**
     * Null means no channel is open. Each change restarts activeMessagesState through
     * flatMapLatest.
     */
    val activeChannelId: StateFlow<String?> = _activeChannelId.asStateFlow()
    private val _replyingToMessage = MutableStateFlow<ChatMessage?>(null)
    /**
     * Cleared by selectChannel and taken and cleared by each send, so a reply never carries over
     * to another channel or message.
     */
    val replyingToMessage: StateFlow<ChatMessage?> = _replyingToMessage.asStateFlow()

    /** Pinned first, then newest; unread = message count minus this user's read count. */
    val channelsState: StateFlow<UiState<List<StudyChannel>>> =
        combine(channelsSource, repository.observeChannelReads(currentUserId).catch { channelReadsCatch(it) }) { channels, reads ->
            val withUnread = channels.map { it.copy(unreadCount = (it.messageCount - (reads[it.id] ?: 0L)).coerceAtLeast(0L)) }
            // Example: a channel with 10 messages and a read count of 7 shows 3 unread. With no
            // read entry it shows 10. With a read count of 12 it shows 0, because of
            // coerceAtLeast.
            val sorted: UiState<List<StudyChannel>> = UiState.Success(withUnread.sortedWith(ChannelsUpdatedAtComparator(ChannelsPinnedComparator())))
            // Typed as the UiState supertype so the flow's element type also accepts the Error
            // that catch emits below.
            sorted
        }
            .catch { emit(mapFlowError("observeChannels", it)) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * flatMapLatest cancels the previous channel's message flow whenever the id changes. flowOn
     * runs that upstream on IO. Until the first list arrives, the state is an empty Success.
     */
    val activeMessagesState: StateFlow<UiState<List<ChatMessage>>> =
        _activeChannelId.flatMapLatest { activeMessagesFlow(it) }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Success(emptyList()))

    // ── users and profile ────────────────────────────────────
    val currentUserProfileState: StateFlow<UiState<UserProfile>> =
        MapProfileToSuccessFlow(repository.observeCurrentUserProfile(currentUserId))
            .catch { emit(mapFlowError("observeCurrentUserProfile", it)) }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /** Primary admin first, then admins, then by display name. */
    val allUsersState: StateFlow<UiState<List<UserProfile>>> =
        SortUsersFlow(repository.observeAllUsers(currentUserId))
            .catch { emit(mapFlowError("observeAllUsers", it)) }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    /**
     * The query currently searched. A blank value skips the search entirely.
     */
    private val _userSearchQuery = MutableStateFlow("")
    val userSearchQuery: StateFlow<String> = _userSearchQuery.asStateFlow()
    /**
     * A counter, not a count of anything. Bumping it makes combine emit the same query again, and
     * because nothing removes repeats, flatMapLatest restarts the search.
     * updateUserRoleAndPermissions uses this to show the changed roles.
     */
    private val searchRuns = MutableStateFlow(0)
    /**
     * A blank query yields an empty Success without calling searchedUsersFlow. A new query cancels
     * the search still running for the old one.
     */
    val searchedUsersState: StateFlow<UiState<List<UserProfile>>> =
        combine(_userSearchQuery, searchRuns) { query, _ -> query }
            .flatMapLatest { query ->
                if (query.isBlank()) flowOf(UiState.Success(emptyList())) else searchedUsersFlow(query)
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Success(emptyList()))

    /**
     * Kept as state rather than a one-shot message, so the error stays visible until a successful
     * save or clearProfileSaveError clears it.
     */
    private val _profileSaveError = MutableStateFlow<String?>(null)
    val profileSaveError: StateFlow<String?> = _profileSaveError.asStateFlow()

    /**
     * Placed after all the flows it starts collecting, since Kotlin initializes properties and
     * init blocks in written order, and the collectors read those flows.
     */
    init {
        startNotificationCollectors()
        startChannelSync()
    }

    /** New folders, files and messages of others raise events, each only after its first snapshot. */
    private fun startNotificationCollectors() {
        viewModelScope.launch {
            // Each collector gets its own flag box set to true and its own empty set, so no state
            // is shared between the folder, file and message collectors.
            foldersSource.collect(FolderNotificationCollector(Ref.BooleanRef().apply { element = true }, mutableSetOf(), this@GlassDriveViewModel))
        }
        viewModelScope.launch {
            filesSource.collect(NewFileNotifier(Ref.BooleanRef().apply { element = true }, mutableSetOf(), this@GlassDriveViewModel))
        }
        viewModelScope.launch {
            // distinctUntilChanged makes flatMapLatest restart the live message flows only when
            // the list of channel ids changes, not on every poll of the channels.
            val messagesByChannel = ChannelIdsFlow(channelsSource).distinctUntilChanged()
                .flatMapLatest { ids -> liveChannelMessagesFlow(ids) }
                .flowOn(Dispatchers.IO)
            // filterValues drops channels whose message list is null, so the unchecked cast to a
            // map of non-null lists holds for every entry left.
            combine(channelsSource, messagesByChannel) { channels, messages ->
                @Suppress("UNCHECKED_CAST")
                ChannelMessagesPairer()(channels, messages.filterValues { it != null } as Map<String, List<ChatMessage>>)
            }
                .catch { ObserveMessagesErrorLogger()(this, it) }
                .collect(
                    NewMessageNotifier(
                        Ref.BooleanRef().apply { element = true }, mutableMapOf(), mutableMapOf(), mutableSetOf(),
                        this@GlassDriveViewModel
                    )
                )
        }
    }

    /** Marks the open channel read, keeps its preview in step and checks the starter workspace. */
    private fun startChannelSync() {
        viewModelScope.launch {
            // findActiveChannel runs on each change of channels, messages or selection. Null
            // results are dropped before the unread filter and ChannelReadCollector see them.
            UnreadChannelFilterFlow(
                combine(channelsState, activeMessagesState, _activeChannelId) { ch, msg, id -> findActiveChannel(ch, msg, id) }
                    .filterNotNull()
            ).collect(ChannelReadCollector(this@GlassDriveViewModel))
        }
        viewModelScope.launch {
            // Created once, outside the lambda, so the same instance serves every emission.
            val heal = ChannelHealCombiner(this@GlassDriveViewModel)
            // distinctUntilChanged passes only results that differ from the last one, so
            // ChannelPreviewSyncCollector is not called twice with the same value.
            combine(channelsState, activeMessagesState, _activeChannelId, currentUserProfileState) { ch, msg, id, me -> heal(ch, msg, id, me) }
                .filterNotNull()
                .distinctUntilChanged()
                .collect(ChannelPreviewSyncCollector(this@GlassDriveViewModel))
        }
        viewModelScope.launch {
            // The profile is mapped and null results are dropped. StarterWorkspaceCollector is
            // then reached only through the chat-management filter.
            CanManageChatsFilterFlow(ProfileMapFlow(currentUserProfileState).filterNotNull())
                .collect(StarterWorkspaceCollector(this@GlassDriveViewModel))
        }
    }

    // ── error mapping, action runner and shared helpers ──────
    internal fun <T> mapFlowError(operation: String, error: Throwable): UiState<T> {
        // The operation name goes into the log line so it shows which flow failed.
        Log.w(TAG, "$operation failed: ${error.message}")
        // A null or blank message falls back to a fixed Arabic text. For example, an exception
        // whose message is "" still shows the fallback.
        return UiState.Error(error.message?.takeIf { it.isNotBlank() } ?: "تعذر تحميل البيانات")
    }

    /** Runs [block] in the view model scope; success shows [successMessage], a failure shows its message. */
    internal fun runAction(successMessage: String? = null, block: suspend () -> Unit) {
        // viewModelScope runs the block on the main dispatcher and cancels it when the view model
        // is cleared.
        viewModelScope.launch {
            try {
                block()
                // Emitted only after block returns without throwing.
                successMessage?.let { _uiMessages.emit(it) }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of showing up as a
                // failure message.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Action failed: ${e.message}")
                // A blank or null message falls back to a generic Arabic text, just as
                // mapFlowError does.
                _uiMessages.emit(e.message?.takeIf { it.isNotBlank() } ?: "تعذر تنفيذ العملية، حاول مرة أخرى")
            }
        }
    }

    /**
     * A direct call to loadImagePayload with the picked file.
     */
    internal fun buildImagePayload(picked: PickedVaultFile): String = loadImagePayload(picked)

    /** Saves one drive file into the offline store; false when it has nothing to save (links). */
    internal suspend fun saveDriveFileToOfflineStore(store: OfflineDownloadsStore, file: DriveFile): Boolean {
        // The order of the checks matters: notes come first, then links, then a local copy, then a
        // server payload.
        val type = DriveFileType.fromKey(file.fileType)
        if (type == DriveFileType.NOTE) {
            // A note is saved from its own text as UTF-8 bytes with the text/plain type. No file
            // or network is touched.
            store.saveBytes(file.id, file.name, file.fileType, "text/plain", file.noteContent.toByteArray(), file.noteContent)
            return true
        }
        if (type == DriveFileType.LINK) return false
        // File("") can be built safely. Because of the blank check below, no copy is tried when
        // localUri is empty.
        val local = File(file.localUri)
        if (file.localUri.isNotBlank() && local.exists()) {
            store.copyFile(file.id, file.name, file.fileType, file.mimeType, local, file.noteContent)
            return true
        }
        // A null payload ends with false. A malformed payload makes Base64.decode throw
        // IllegalArgumentException, which runAction reports.
        val bytes = repository.fetchFilePayloadBase64(file.id)?.let { Base64.decode(it, Base64.DEFAULT) } ?: return false
        store.saveBytes(file.id, file.name, file.fileType, file.mimeType, bytes, file.noteContent)
        return true
    }

    /**
     * Uses the profile's display name when the profile is loaded and the name is not blank.
     * Otherwise it uses Session.displayName. For example, while the profile is still Loading, the
     * session name is used.
     */
    private fun senderName(): String =
        (currentUserProfileState.value as? UiState.Success)?.data?.displayName?.ifBlank { null } ?: Session.displayName

    /**
     * Gives 0 while channels are not loaded or when the id is not in the list.
     */
    private fun channelMessageCount(channelId: String): Long =
        (channelsState.value as? UiState.Success)?.data?.find { it.id == channelId }?.messageCount ?: 0L

    // ── drive actions ────────────────────────────────────────
    fun navigateToFolder(folderId: String) {
        // A blank id, for example from an empty breadcrumb, lands on the root.
        _currentFolderId.value = folderId.ifBlank { DriveFolder.ROOT_FOLDER_ID }
    }

    /**
     * The breadcrumb goes through the same path, so it gets the same blank-to-root rule.
     */
    fun navigateToBreadcrumb(folderId: String) = navigateToFolder(folderId)

    fun onSearchQueryChanged(query: String) {
        _driveSearchQuery.value = query
    }

    fun setFilter(filter: DriveFilter) {
        _driveFilter.value = filter
    }

    fun createFolder(name: String, subjectTag: String, colorKey: GlassColorKey) =
        runAction("تم إنشاء المجلد") { createFolderAction(name, colorKey, subjectTag) }

    fun renameFolder(folderId: String, newName: String, subjectTag: String, colorKey: GlassColorKey) =
        runAction("تم تحديث المجلد") { renameFolderAction(folderId, newName, subjectTag, colorKey) }

    fun deleteFolder(folderId: String) = runAction("تم حذف المجلد") {
        // Navigation is checked only after the delete succeeds. Only the open folder's own id is
        // compared.
        DeleteFolderCall(this, folderId)()
        if (_currentFolderId.value == folderId) navigateToFolder(DriveFolder.ROOT_FOLDER_ID)
    }

    fun createStudyNote(title: String, content: String) =
        runAction("تم حفظ الملاحظة") { createStudyNoteFileAction(_currentFolderId.value, title, content) }

    fun createSourceLink(title: String, url: String) =
        runAction("تمت إضافة الرابط") { createSourceLinkAction(_currentFolderId.value, title, url) }

    fun uploadPickedFile(picked: PickedVaultFile) =
        runAction("تم رفع الصورة") { importPickedFile(picked, _currentFolderId.value) }

    fun renameFile(fileId: String, newName: String, noteContent: String) =
        runAction("تم تحديث الملف") { renameFileAction(fileId, newName, noteContent) }

    fun moveFile(fileId: String, targetFolderId: String) =
        runAction("تم نقل الملف") { moveFileAction(fileId, targetFolderId) }

    fun deleteFile(fileId: String) = runAction("تم حذف الملف") { deleteFileAction(fileId) }

    /**
     * The new star value comes from the file snapshot the caller passed. Two taps on the same
     * stale snapshot write the same value twice.
     */
    fun toggleFavorite(file: DriveFile) = runAction { ToggleFileStarCall(this, file, !file.isStarred)() }

    fun toggleFavorite(folder: DriveFolder) = runAction { ToggleFolderStarCall(this, folder, !folder.isStarred)() }

    fun downloadFile(file: DriveFile) = runAction {
        // The id is added before saving, so screens can show progress from the first suspension.
        _downloadingFileIds.value = _downloadingFileIds.value + file.id
        try {
            // A false result means nothing could be saved. It is reported as a message, not as a
            // failure.
            val saved = saveDriveFileToOfflineStore(offlineStore, file)
            _uiMessages.emit(if (saved) "تم حفظ الملف للمشاهدة أوفلاين" else "لا يوجد محتوى لحفظه من هذا الملف")
        } finally {
            // The id is removed in finally, so it leaves the set on success, failure or
            // cancellation. A set holds each id once, so if the same file is downloaded twice at
            // once, the first call to finish clears the id.
            _downloadingFileIds.value = _downloadingFileIds.value - file.id
        }
    }

    fun downloadFolderForOffline(folder: DriveFolder) = runAction {
        // first() returns the replayed latest snapshot, or waits for the first poll. Only files
        // directly in this folder are taken, not those in subfolders.
        val files = filesSource.first().filter { it.folderId == folder.id }
        DownloadFolderForOfflineCall(files, this, offlineStore)()
    }

    fun deleteOfflineFile(fileId: String) = runAction { removeOfflineFileAction(offlineStore, fileId) }

    /** Links open outside the app; other files are previewed by the screens themselves. */
    fun onFileClicked(file: DriveFile) {
        // Only links act here. Every other type is a no-op in this method.
        if (DriveFileType.fromKey(file.fileType) == DriveFileType.LINK) openExternalUrl(file.remoteUrl)
    }

    fun openExternalUrl(url: String) {
        try {
            // The URL is trimmed before parsing. NEW_TASK lets startActivity work from a context
            // that is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            repository.appContext.startActivity(intent)
        } catch (e: Exception) {
            // tryEmit is used because this method is not a coroutine. ActivityNotFoundException,
            // for example when no app handles the scheme, ends up here.
            _uiMessages.tryEmit("تعذر فتح الرابط")
        }
    }

    // ── chat actions ─────────────────────────────────────────
    fun selectChannel(channelId: String?) {
        // Switching channels also drops any pending reply, so the reply cannot attach to a message
        // in another channel.
        _activeChannelId.value = channelId
        _replyingToMessage.value = null
    }

    fun onChatSearchQueryChanged(query: String) {
        _chatSearchQuery.value = query
    }

    fun onReplyToMessage(message: ChatMessage?) {
        _replyingToMessage.value = message
    }

    fun createGroup(
        title: String, subtitle: String, category: String, avatarColor: GlassColorKey, iconKey: String,
        iconBase64: String, allowMembersSend: Boolean, allowMembersMedia: Boolean,
    ) = runAction("تم إنشاء المجموعة") {
        createChannelAction(title, subtitle, category, avatarColor, iconKey, iconBase64, allowMembersSend, allowMembersMedia)
    }

    fun sendChatMessage(channelId: String, text: String) {
        // A blank text returns before anything else, so the pending reply stays in place.
        if (text.isBlank()) return
        val reply = _replyingToMessage.value
        // The reply is taken and cleared before launching. The UI drops it at once, and a quick
        // second send does not reuse it.
        _replyingToMessage.value = null
        runAction {
            // Whether the channel is open, and its message count, are read when the block runs.
            sendTextMessageBody(channelId, text, senderName(), reply, _activeChannelId.value == channelId, channelMessageCount(channelId))
        }
    }

    fun sendChatPhoto(channelId: String, picked: PickedVaultFile) {
        val reply = _replyingToMessage.value
        _replyingToMessage.value = null
        runAction {
            // The text is an empty string. The picked file itself is what is sent.
            sendAttachmentMessageBody(
                picked, channelId, "", senderName(), ChatMessageType.IMAGE, reply,
                _activeChannelId.value == channelId, channelMessageCount(channelId)
            )
        }
    }

    /**
     * Each file goes through its own runAction, so one failure does not stop the rest. Only the
     * first file carries the reply, because sendChatPhoto clears it. For example, with three
     * photos and a pending reply, the first goes as a reply and the other two go plain.
     */
    fun sendChatMessageWithMultipleLocalFilesRaw(channelId: String, files: List<PickedVaultFile>) =
        files.forEach { sendChatPhoto(channelId, it) }

    fun sendChatMessageWithMultipleLocalFiles(channelId: String, uris: List<Uri>) = runAction {
        // All imports run before any send, so if one import throws, no photo is sent.
        val picked = uris.map { FileStorageHelper.importUriToVault(repository.appContext, it, forceImage = true) }
        sendChatMessageWithMultipleLocalFilesRaw(channelId, picked)
    }

    /** Shares a drive file into a chat: an image goes with its picture, anything else as a named file. */
    fun sendChatMessageWithSharedFile(channelId: String, file: DriveFile) = runAction("تمت مشاركة الملف") {
        val image = if (file.isImageFile) withContext(Dispatchers.IO) {
            // The local copy is tried first, on IO. The server payload is fetched only when the
            // local result is blank, and a null fetch becomes "".
            FileStorageHelper.readFilePayloadBase64ForUpload(file.localUri, true).ifBlank { repository.fetchFilePayloadBase64(file.id).orEmpty() }
        } else ""
        repository.sendMessage(
            channelId = channelId,
            text = file.noteContent.ifBlank { file.remoteUrl },
            senderName = senderName(),
            messageType = if (image.isNotBlank()) ChatMessageType.IMAGE else ChatMessageType.FILE,
            attachmentName = file.name,
            attachmentMime = file.mimeType,
            attachmentSizeBytes = file.sizeBytes,
            thumbnailBase64 = image,
            remoteUrl = file.remoteUrl,
        )
    }

    fun deleteChatMessage(channelId: String, messageId: String) =
        runAction("تم حذف الرسالة") { DeleteMessageCall(this, channelId, messageId)() }

    fun deleteChannel(channelId: String) = runAction("تم حذف المجموعة") {
        deleteChannelAction(channelId)
        // The channel is closed only after the delete succeeds, and only if it was the open one.
        if (_activeChannelId.value == channelId) selectChannel(null)
    }

    /**
     * The wrapper writes the opposite of the pin state in the snapshot passed in.
     */
    fun toggleChannelPin(channel: StudyChannel) = runAction { ToggleChannelPinCall(this, channel)() }

    fun toggleMessagePin(channelId: String, message: ChatMessage) =
        runAction(if (message.isPinned) "تم إلغاء تثبيت الرسالة" else "تم تثبيت الرسالة") {
            // A blank text falls back to the attachment name, so a pinned attachment still has a
            // label.
            togglePinMessageAction(channelId, message, !message.isPinned, message.text.ifBlank { message.attachmentName })
        }

    fun toggleMessageReaction(channelId: String, messageId: String, emoji: String) =
        runAction { toggleMessageReactionAction(channelId, messageId, emoji) }

    fun unpinChannelBanner(channelId: String, targetMessage: ChatMessage?) {
        // This does not go through runAction, so no success or failure message is emitted for it.
        viewModelScope.launch { unpinChannelBannerAction(channelId, targetMessage) }
    }

    fun updateChannelIcon(channelId: String, avatarColor: GlassColorKey, iconKey: String, iconBase64: String) =
        runAction("تم تحديث أيقونة المجموعة") { updateChannelIconAction(channelId, avatarColor, iconKey, iconBase64) }

    fun updateChannelPermissions(channelId: String, allowMembersSend: Boolean, allowMembersMedia: Boolean) =
        runAction("تم تحديث صلاحيات المجموعة") { updateChannelPermissionsAction(channelId, allowMembersSend, allowMembersMedia) }

    // ── users, profile, session ──────────────────────────────
    fun searchUsers(query: String) {
        // searchedUsersState reacts to the new value. A blank query clears the results.
        _userSearchQuery.value = query
    }

    fun updateUserRoleAndPermissions(
        targetUid: String, role: UserRole, canManageFolders: Boolean, canUploadFiles: Boolean,
        canManageChats: Boolean, canPinAndDelete: Boolean, onComplete: () -> Unit,
    ) = runAction("تم تحديث الصلاحيات") {
        updateUserRoleAndPermissionsAction(targetUid, role, canManageFolders, canUploadFiles, canManageChats, canPinAndDelete)
        // Bumping searchRuns reruns the current search, so the changed role shows up without
        // retyping.
        searchRuns.value++
        repository.retrySync()
        // onComplete runs only after every step above succeeds. A failure jumps to runAction's
        // catch and skips it.
        onComplete()
    }

    fun updateUserProfile(displayName: String, username: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            // The profile save reports errors through profileSaveError, not uiMessages.
            try {
                repository.updateOwnProfile(displayName, username)
                // The error is cleared before onSuccess runs and before the confirmation message
                // is emitted.
                _profileSaveError.value = null
                onSuccess()
                _uiMessages.emit("تم حفظ الملف الشخصي")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A blank or null message falls back to a fixed Arabic text, so the field is never
                // set to an empty error.
                _profileSaveError.value = e.message?.takeIf { it.isNotBlank() } ?: "تعذر حفظ الملف الشخصي"
            }
        }
    }

    fun clearProfileSaveError() {
        _profileSaveError.value = null
    }

    /**
     * Only clears the session. This view model's own state is left as it is.
     */
    fun signOut() = Session.clear()

    /**
     * refreshAll, loadChannels and retrySync all make the same repository call.
     */
    fun refreshAll() = repository.retrySync()

    fun loadChannels() = repository.retrySync()

    fun retrySync() = repository.retrySync()

    /** A sample chat notification; its "test_" id is never deduplicated. */
    fun sendLocalNotification() {
        // tryEmit drops the event when 64 events are already pending. Because the id includes the
        // current time, each call gets a distinct id.
        _notificationEvents.tryEmit(
            AppNotificationEvent.NewChatMessage(
                messageId = "test_${System.currentTimeMillis()}",
                channelId = "test",
                channelTitle = "إشعار تجريبي",
                messagePreview = "الإشعارات تعمل بشكل صحيح",
            )
        )
    }

    internal companion object {
        /**
         * The log tag used by mapFlowError and runAction.
         */
        const val TAG = "GlassDriveVM"
    }
}
