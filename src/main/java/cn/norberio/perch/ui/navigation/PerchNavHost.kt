/*
 * Builds the app's navigation graph as a Column: a NavHost filling the free height, with a tab bar
 * below it only on the three top-level routes. Each destination reads its arguments from its back
 * stack entry and gets a view model from Koin with those values as parameters. It collects the
 * view model's state with lifecycle awareness and passes state and callbacks to its screen.
 * Page-to-page movement is written as navController lambdas here. Moves between tabs go through
 * switchTab, so each tab's stack is saved and restored instead of piling up.
 */
package cn.norberio.perch.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cn.norberio.perch.ui.backup.BackupExportScreen
import cn.norberio.perch.ui.backup.BackupExportViewModel
import cn.norberio.perch.ui.chat.ChatScreen
import cn.norberio.perch.ui.chat.ChatViewModel
import cn.norberio.perch.ui.conversations.ConversationListScreen
import cn.norberio.perch.ui.conversations.ConversationListViewModel
import cn.norberio.perch.ui.customoperator.CustomOperatorEditorScreen
import cn.norberio.perch.ui.customoperator.CustomOperatorEditorViewModel
import cn.norberio.perch.ui.docs.DocCatalog
import cn.norberio.perch.ui.docs.DocumentScreen
import cn.norberio.perch.ui.docs.DocumentViewModel
import cn.norberio.perch.ui.log.LogScreen
import cn.norberio.perch.ui.memory.MemoryListScreen
import cn.norberio.perch.ui.memory.MemoryListViewModel
import cn.norberio.perch.ui.memory.MemorySettingsScreen
import cn.norberio.perch.ui.memory.MemorySettingsViewModel
import cn.norberio.perch.ui.memory.TrustHistoryScreen
import cn.norberio.perch.ui.memory.TrustHistoryViewModel
import cn.norberio.perch.ui.operators.OperatorListScreen
import cn.norberio.perch.ui.operators.OperatorListViewModel
import cn.norberio.perch.ui.profile.DeletedMessagesScreen
import cn.norberio.perch.ui.profile.DeletedMessagesViewModel
import cn.norberio.perch.ui.profile.OperatorProfileScreen
import cn.norberio.perch.ui.profile.OperatorProfileViewModel
import cn.norberio.perch.ui.search.SearchScreen
import cn.norberio.perch.ui.search.SearchViewModel
import cn.norberio.perch.ui.settings.ProviderEditorScreen
import cn.norberio.perch.ui.settings.ProviderEditorViewModel
import cn.norberio.perch.ui.settings.ProviderListScreen
import cn.norberio.perch.ui.settings.ProviderListViewModel
import cn.norberio.perch.ui.settings.SettingsScreen
import cn.norberio.perch.ui.settings.SettingsViewModel
import cn.norberio.perch.ui.stats.StatsScreen
import cn.norberio.perch.ui.stats.StatsViewModel
import cn.norberio.perch.ui.theme.ArkTheme
import cn.norberio.perch.ui.theme.perchData
import cn.norberio.perch.ui.theme.perchSans
import cn.norberio.perch.ui.worldbook.WorldBookScreen
import cn.norberio.perch.ui.worldbook.WorldBookViewModel
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** 三个主标签页：路由、中文名、英文眉标。 */
private val TABS = listOf(
    Triple(Routes.CONVERSATIONS, "会话", "CHATS"),
    Triple(Routes.OPERATORS, "干员", "OPERATORS"),
    Triple(Routes.STATS, "数据", "METRICS"),
)

/**
 * 应用的导航宿主：[Routes] 的每条路由对应一个页面，页面的 view model 由 Koin 按路由参数构建，
 * 回调经 ui/navigation 的回调类转给 view model。三个标签页底部画标签栏，其余页面全屏。
 * 位于 StartupGate 的内容里，人格切换（新的 hub.epoch）时整体重建。
 */
@Composable
fun PerchNavHost(navController: NavHostController = rememberNavController()) {
    // Observing the back stack as state makes this composable recompose on every destination
    // change. That is how the tab bar below appears, disappears and moves its highlight.
    val entry by navController.currentBackStackEntryAsState()
    // A destination's route is its route pattern rather than the filled-in path. current is null
    // before any destination exists, and the tab bar is then hidden.
    val current = entry?.destination?.route
    // The Column stacks the NavHost above the optional tab bar rather than overlaying them.
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the NavHost all the height the tab bar does not use, so pages end above
        // the bar instead of under it.
        NavHost(
            navController = navController,
            startDestination = Routes.CONVERSATIONS,
            modifier = Modifier.weight(1f),
        ) {
            // The conversations tab is the start destination, which switchTab pops back to.
            composable(Routes.CONVERSATIONS) {
                val vm = koinViewModel<ConversationListViewModel>()
                val state by vm.state.collectAsStateWithLifecycle()
                val togglePin = ConversationListTogglePinRef(vm)
                val hide = ConversationListHideRef(vm)
                // onNewConversation goes through switchTab to the operators tab instead of pushing
                // it. The conversations tab's stack is saved there rather than left beneath.
                ConversationListScreen(
                    state = state,
                    onConversationClick = { navController.navigate(Routes.chat(it)) },
                    onNewConversation = { navController.switchTab(Routes.OPERATORS) },
                    onOpenSearch = { navController.navigate(Routes.SEARCH) },
                    onOpenCustomOperator = { navController.navigate(Routes.customOperator()) },
                    onTogglePin = { id, pinned -> togglePin(id, pinned) },
                    onHide = { hide(it) },
                )
            }
            // An operator click pushes the profile route without fromChat. The profile therefore
            // takes the default false and offers its start-chat action.
            composable(Routes.OPERATORS) {
                val vm = koinViewModel<OperatorListViewModel>()
                val state by vm.state.collectAsStateWithLifecycle()
                OperatorListScreen(
                    state = state,
                    onQueryChange = OnQueryChange(vm),
                    onOperatorClick = { navController.navigate(Routes.profile(it)) },
                    onRetryImport = OnRetryImport(vm),
                )
            }
            // Settings, the global compendium and the log are pushed on top of this tab. Going
            // back from them returns here, and the tab bar reappears.
            composable(Routes.STATS) {
                val vm = koinViewModel<StatsViewModel>()
                val state by vm.state.collectAsStateWithLifecycle()
                StatsScreen(
                    state = state,
                    onSelectDoctorAvatar = StatsSelectDoctorAvatar(vm),
                    onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                    onOpenCompendium = { navController.navigate(Routes.COMPENDIUM_GLOBAL) },
                    onOpenLog = { navController.navigate(Routes.LOG) },
                    onSwitchPersona = StatsSwitchPersona(vm),
                    onConfirmSwitch = StatsConfirmSwitch(vm),
                    onCancelSwitch = StatsCancelSwitch(vm),
                    onCreatePersona = StatsCreatePersona(vm),
                    onRenamePersona = StatsRenamePersona(vm),
                    onDeletePersona = StatsDeletePersona(vm),
                    onDismissPersonaError = StatsDismissPersonaError(vm),
                    onDismissNotice = StatsDismissNotice(vm),
                )
            }
            // The log page gets no view model here, only a back action.
            composable(Routes.LOG) {
                LogScreen(onBack = { navController.popBackStack() })
            }
            // messageId defaults to an empty string, so the one-argument Routes.chat call from the
            // conversation list also matches this route.
            composable(
                Routes.CHAT,
                arguments = listOf(
                    navArgument("conversationId") { type = NavType.StringType },
                    navArgument("messageId") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStack ->
                val vm = koinViewModel<ChatViewModel> {
                    // Both values are read with arg(), so a missing one arrives as an empty
                    // string. They are passed to Koin in this order: conversation id first,
                    // message id second.
                    parametersOf(backStack.arg("conversationId"), backStack.arg("messageId"))
                }
                val state by vm.state.collectAsStateWithLifecycle()
                // onOpenProfile does nothing while state.operatorId is null. Otherwise it opens
                // the profile with fromChat = true, so the start-chat action is hidden there and
                // going back returns to this chat.
                ChatScreen(
                    state = state,
                    onInput = ChatInputChange(vm),
                    onCustomTimeChange = ChatCustomTimeChange(vm),
                    onPreSend = ChatPreSend(vm),
                    onSelectComposerMode = ChatSelectComposerMode(vm),
                    onSend = ChatSend(vm),
                    onStop = ChatStopStreaming(vm),
                    onBack = { navController.popBackStack() },
                    onOpenProfile = {
                        state.operatorId?.let { navController.navigate(Routes.profile(it, fromChat = true)) }
                    },
                    onRetry = ChatRetry(vm),
                    onRegenerate = ChatRegenerate(vm),
                    onToggleReasoning = ChatToggleReasoning(vm),
                    onDeleteMessage = ChatDeleteMessage(vm),
                    onScreenVisible = ChatScreenVisible(vm),
                    onScreenHidden = ChatScreenHidden(vm),
                )
            }
            // fromChat is a Bool argument with default false. arg() reads only strings, so it is
            // read from the Bundle with getBoolean below.
            composable(
                Routes.PROFILE,
                arguments = listOf(
                    navArgument("operatorId") { type = NavType.StringType },
                    navArgument("fromChat") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { backStack ->
                val operatorId = backStack.arg("operatorId")
                // If the entry has no arguments Bundle, the elvis falls back to false, the same as
                // the declared default.
                val fromChat = backStack.arguments?.getBoolean("fromChat") ?: false
                val vm = koinViewModel<OperatorProfileViewModel> { parametersOf(operatorId) }
                val state by vm.state.collectAsStateWithLifecycle()
                // 「开始对话」事件：打开会话页。
                LaunchedEffect(vm) { collectStartChatEvents(vm, navController) }
                // Trust history, deleted messages, memory settings and operator-scoped search are
                // all pushed with the operatorId read from this entry. A missing id would reach
                // them as an empty string.
                OperatorProfileScreen(
                    state = state,
                    onJsonChange = OnJsonChange(vm),
                    onEnterRawEdit = OnEnterRawEdit(vm),
                    onApplyRaw = OperatorProfileApplyRaw(vm),
                    onSetValue = OperatorProfileSetValue(vm),
                    onAddItem = OperatorProfileAddArrayItem(vm),
                    onRequestRemove = OperatorProfileRequestRemove(vm),
                    onConfirmDelete = OperatorProfileConfirmDelete(vm),
                    onCancelDelete = OperatorProfileCancelDelete(vm),
                    onSelectSkin = OnSelectSkin(vm),
                    onSetTimeMode = OnSetTimeMode(vm),
                    onReplyCountChange = OnReplyCountChange(vm),
                    onReplyCountWeightChange = OnReplyCountWeightChange(vm),
                    onReplyLengthLevelChange = OnReplyLengthLevelChange(vm),
                    onReplyLengthWeightChange = OnReplyLengthWeightChange(vm),
                    onReplySettingsCommit = OnReplySettingsCommit(vm),
                    // 从会话进入资料页时不再提供「开始对话」，返回即回到会话。
                    showStartChat = !fromChat,
                    onStartChat = OnStartChat(vm),
                    onSave = OnSave(vm),
                    onReset = OnReset(vm),
                    onSaveLore = OnSaveLore(vm),
                    onDeleteLore = OnDeleteLore(vm),
                    onClearChatRecords = OnClearChatRecords(vm),
                    onDeleteOperatorMemory = OnDeleteOperatorMemory(vm),
                    onOpenTrustHistory = { navController.navigate(Routes.trustHistory(operatorId)) },
                    onOpenDeletedMessages = { navController.navigate(Routes.deletedMessages(operatorId)) },
                    onOpenMemorySettings = { navController.navigate(Routes.memorySettings(operatorId)) },
                    onOpenChatSearch = { navController.navigate(Routes.searchOperator(operatorId)) },
                    onSelectPortrait = OnSelectPortrait(vm),
                    onUploadPortrait = OnUploadPortrait(vm),
                    onUpdatePortrait = OperatorProfileUpdatePortrait(vm),
                    onDeletePortrait = OperatorProfileDeletePortrait(vm),
                    onDeleteCustomOperator = OperatorProfileDeleteCustomOperator(vm),
                    onDismissNotice = OperatorProfileDismissNotice(vm),
                    onBack = { navController.popBackStack() },
                )
            }
            // operatorId is a required string here, declared with no default.
            composable(Routes.MEMORY_SETTINGS, arguments = listOf(stringArg("operatorId"))) { backStack ->
                val operatorId = backStack.arg("operatorId")
                val vm = koinViewModel<MemorySettingsViewModel> { parametersOf(operatorId) }
                val state by vm.state.collectAsStateWithLifecycle()
                val triggerRounds = MemorySettingsTriggerRoundsRef(vm)
                val shortMax = MemorySettingsShortMaxRef(vm)
                val midMax = MemorySettingsMidMaxRef(vm)
                val longMax = MemorySettingsLongMaxRef(vm)
                val save = MemorySettingsSaveRef(vm)
                val summarizeNow = MemorySettingsSummarizeNowRef(vm)
                val clearAll = MemorySettingsClearAllRef(vm)
                val dismissNotice = MemorySettingsDismissNoticeRef(vm)
                // onOpenList passes the type name that MemorySettingsScreen takes from
                // MemoryType.all straight into Routes.memoryList. The list page's type argument is
                // therefore one of those names.
                MemorySettingsScreen(
                    state = state,
                    onTriggerRoundsChange = { triggerRounds(it) },
                    onShortMaxChange = { shortMax(it) },
                    onMidMaxChange = { midMax(it) },
                    onLongMaxChange = { longMax(it) },
                    onSave = { save() },
                    onSummarizeNow = { summarizeNow() },
                    onClearAll = { clearAll() },
                    onDismissNotice = { dismissNotice() },
                    onOpenList = { type -> navController.navigate(Routes.memoryList(operatorId, type)) },
                    onBack = { navController.popBackStack() },
                )
            }
            // Both arguments are required strings. The type string becomes MemoryListViewModel's
            // tab, which is the value observeByType is called with.
            composable(Routes.MEMORY_LIST, arguments = listOf(stringArg("operatorId"), stringArg("type"))) { backStack ->
                val vm = koinViewModel<MemoryListViewModel> {
                    parametersOf(backStack.arg("operatorId"), backStack.arg("type"))
                }
                val state by vm.state.collectAsStateWithLifecycle()
                // Delete and content edits are forwarded to the view model. The list on screen
                // refreshes through the state flow rather than through anything done here.
                val delete = MemoryListDeleteRef(vm)
                val updateContent = MemoryListUpdateContentRef(vm)
                MemoryListScreen(
                    state = state,
                    onDelete = { delete(it) },
                    onUpdateContent = { id, text -> updateContent(id, text) },
                    onBack = { navController.popBackStack() },
                )
            }
            // Selection, restore and notice dismissal are all forwarded to the view model; only
            // back is handled here.
            composable(Routes.DELETED_MESSAGES, arguments = listOf(stringArg("operatorId"))) { backStack ->
                val vm = koinViewModel<DeletedMessagesViewModel> { parametersOf(backStack.arg("operatorId")) }
                val state by vm.state.collectAsStateWithLifecycle()
                val toggle = DeletedMessagesToggleRef(vm)
                val selectAll = DeletedMessagesSelectAllRef(vm)
                val clearSelection = DeletedMessagesClearSelectionRef(vm)
                val restore = DeletedMessagesRestoreRef(vm)
                val dismissNotice = DeletedMessagesDismissNoticeRef(vm)
                DeletedMessagesScreen(
                    state = state,
                    onToggle = { toggle(it) },
                    onSelectAll = { selectAll() },
                    onClearSelection = { clearSelection() },
                    onRestore = { restore() },
                    onDismissNotice = { dismissNotice() },
                    onBack = { navController.popBackStack() },
                )
            }
            // Trust history gets only its state and a back action, so the page offers no actions
            // of its own.
            composable(Routes.TRUST_HISTORY, arguments = listOf(stringArg("operatorId"))) { backStack ->
                val vm = koinViewModel<TrustHistoryViewModel> { parametersOf(backStack.arg("operatorId")) }
                val state by vm.state.collectAsStateWithLifecycle()
                TrustHistoryScreen(state = state, onBack = { navController.popBackStack() })
            }
            // Global search reuses SearchRoute with an empty operator id and an empty query.
            composable(Routes.SEARCH) {
                SearchRoute(navController, scopeOperatorId = "", query = "")
            }
            // q defaults to an empty string, so this route can be opened without a query.
            // operatorId has no default.
            composable(
                Routes.SEARCH_OPERATOR,
                arguments = listOf(
                    stringArg("operatorId"),
                    navArgument("q") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { backStack ->
                SearchRoute(navController, backStack.arg("operatorId"), backStack.arg("q"))
            }
            // The empty default for operatorId lets the no-argument Routes.customOperator() call
            // from the conversation list match this route.
            composable(
                Routes.CUSTOM_OPERATOR,
                arguments = listOf(navArgument("operatorId") { type = NavType.StringType; defaultValue = "" }),
            ) { backStack ->
                val vm = koinViewModel<CustomOperatorEditorViewModel> { parametersOf(backStack.arg("operatorId")) }
                // The State object itself is kept here, not delegated with by, because
                // NavigateToSavedOperator takes the State. The screen then reads state.value.
                val state = vm.state.collectAsStateWithLifecycle()
                // 保存成功后打开新干员的资料页，并把编辑器移出返回栈。
                NavigateToSavedOperator(state, navController)
                val save = OnSaveRef(vm)
                val dismissNotice = OnDismissNoticeRef(vm)
                val avatarPicked = OnAvatarPickedRef(vm)
                val textChange = OnTextChangeRef(vm)
                val timelineChange = OnTimelineChangeRef(vm)
                val addTimeline = OnAddTimelineRef(vm)
                val relationChange = OnRelationChangeRef(vm)
                val addRelation = OnAddRelationRef(vm)
                val removeRelation = OnRemoveRelationRef(vm)
                val skinChange = OnSkinChangeRef(vm)
                val addSkin = OnAddSkinRef(vm)
                val removeSkin = OnRemoveSkinRef(vm)
                val replyCount = OnReplyCountChangeRef(vm)
                val replyCountWeight = OnReplyCountWeightChangeRef(vm)
                val replyLengthLevel = OnReplyLengthLevelChangeRef(vm)
                val replyLengthWeight = OnReplyLengthWeightChangeRef(vm)
                // Most editor callbacks are callback objects wrapped in lambdas. onRemoveTimeline
                // is the one passed as an object directly.
                CustomOperatorEditorScreen(
                    state = state.value,
                    onTextChange = { field, value -> textChange(field, value) },
                    onAvatarPicked = { avatarPicked(it) },
                    onTimelineChange = { index, field, value -> timelineChange(index, field, value) },
                    onAddTimeline = { addTimeline() },
                    onRemoveTimeline = RemoveTimeline(vm),
                    onRelationChange = { index, field, value -> relationChange(index, field, value) },
                    onAddRelation = { addRelation() },
                    onRemoveRelation = { removeRelation(it) },
                    onSkinChange = { index, field, value -> skinChange(index, field, value) },
                    onAddSkin = { addSkin() },
                    onRemoveSkin = { removeSkin(it) },
                    onReplyCountChange = { replyCount(it) },
                    onReplyCountWeightChange = { replyCountWeight(it) },
                    onReplyLengthLevelChange = { replyLengthLevel(it) },
                    onReplyLengthWeightChange = { replyLengthWeight(it) },
                    onDismissNotice = { dismissNotice() },
                    onSave = { save() },
                    onBack = { navController.popBackStack() },
                )
            }
            // The global compendium has no operator, and the view model is given an empty id.
            composable(Routes.COMPENDIUM_GLOBAL) {
                // 空 id = 全局世界书。
                val vm = koinViewModel<WorldBookViewModel> { parametersOf("") }
                // entries and notice are two separate flows, each collected on its own, rather
                // than one combined state.
                val entries by vm.entries.collectAsStateWithLifecycle()
                val notice by vm.notice.collectAsStateWithLifecycle()
                val dismissNotice = WorldBookDismissNoticeRef(vm)
                // Save, delete and toggle are method references straight to the view model. Notice
                // dismissal goes through a callback object.
                WorldBookScreen(
                    entries = entries,
                    onBack = { navController.popBackStack() },
                    onSave = vm::onSave,
                    onDelete = vm::onDelete,
                    onToggleEnabled = vm::onToggleEnabled,
                    notice = notice,
                    onDismissNotice = { dismissNotice() },
                )
            }
            // Settings takes its view model directly, not state and callbacks. Each link out of it
            // is a plain push, so back returns to settings.
            composable(Routes.SETTINGS) {
                val vm = koinViewModel<SettingsViewModel>()
                SettingsScreen(
                    viewModel = vm,
                    onOpenProviders = { navController.navigate(Routes.PROVIDER_LIST) },
                    onOpenBackupExport = { navController.navigate(Routes.BACKUP_EXPORT) },
                    onOpenDoc = { navController.navigate(Routes.doc(it)) },
                    onBack = { navController.popBackStack() },
                )
            }
            // The provider list also takes its view model directly. Opening the editor pushes a
            // route carrying the chosen provider's id.
            composable(Routes.PROVIDER_LIST) {
                val vm = koinViewModel<ProviderListViewModel>()
                ProviderListScreen(
                    viewModel = vm,
                    onOpenEditor = { navController.navigate(Routes.providerEditor(it)) },
                    onBack = { navController.popBackStack() },
                )
            }
            // providerId is a required string argument. It is read with arg(), so a missing value
            // reaches the view model as an empty string.
            composable(Routes.PROVIDER_EDITOR, arguments = listOf(stringArg("providerId"))) { backStack ->
                val vm = koinViewModel<ProviderEditorViewModel> { parametersOf(backStack.arg("providerId")) }
                ProviderEditorScreen(viewModel = vm, onBack = { navController.popBackStack() })
            }
            // Backup export collects state like the other pages. Dismissal is a method reference,
            // while the other actions are callback objects.
            composable(Routes.BACKUP_EXPORT) {
                val vm = koinViewModel<BackupExportViewModel>()
                val state by vm.state.collectAsStateWithLifecycle()
                BackupExportScreen(
                    state = state,
                    onTogglePersona = BackupExportTogglePersona(vm),
                    onToggleCategory = BackupExportToggleCategory(vm),
                    onExport = BackupExportExport(vm),
                    onDismissNotice = vm::onDismissNotice,
                    onBack = { navController.popBackStack() },
                )
            }
            // docId is required and is passed both to the view model and to the title lookup.
            composable(Routes.DOC, arguments = listOf(stringArg("docId"))) { backStack ->
                val docId = backStack.arg("docId")
                val vm = koinViewModel<DocumentViewModel> { parametersOf(docId) }
                val state by vm.state.collectAsStateWithLifecycle()
                // The title comes from DocCatalog; an unknown docId gives null, which orEmpty
                // turns into an empty title. Links inside a document push another doc entry, so
                // back steps through the documents opened.
                DocumentScreen(
                    state = state,
                    title = DocCatalog.entry(docId)?.title.orEmpty(),
                    onOpenDoc = { navController.navigate(Routes.doc(it)) },
                    onBack = { navController.popBackStack() },
                )
            }
        }
        // The bar is drawn only when current equals one of the three tab routes. On other pages,
        // and while current is null, the NavHost keeps the full height.
        if (TABS.any { it.first == current }) {
            // Tapping a tab goes through switchTab, not a plain navigate, so tabs never stack on
            // each other.
            PerchTabBar(current = current, onSelect = { navController.switchTab(it) })
        }
    }
}

/** 搜索页：全局（空 id）或限定某个干员；结果点开资料页、干员内搜索或定位到会话里的消息。 */
@Composable
private fun SearchRoute(navController: NavHostController, scopeOperatorId: String, query: String) {
    // Inside a NavHost destination, koinViewModel scopes the view model to that back stack entry.
    // Global and operator search each get their own instance, built with the scope id and the
    // first query.
    val vm = koinViewModel<SearchViewModel> { parametersOf(scopeOperatorId, query) }
    val state by vm.state.collectAsStateWithLifecycle()
    val queryChange = SearchQueryChangeRef(vm)
    val search = SearchSearchRef(vm)
    val clear = SearchClearRef(vm)
    val applyHistory = SearchApplyHistoryRef(vm)
    val deleteHistory = SearchDeleteHistoryRef(vm)
    val toggleSort = SearchToggleSortRef(vm)
    // Searching within an operator pushes a new entry carrying the query instead of changing this
    // one. Opening a message passes both the conversation id and the message id to the chat route.
    SearchScreen(
        state = state,
        onQueryChange = { queryChange(it) },
        onSearch = { search() },
        onClear = { clear() },
        onApplyHistory = { applyHistory(it) },
        onDeleteHistory = { deleteHistory(it) },
        onToggleSort = { toggleSort() },
        onDismissNotice = SearchDismissNotice(vm),
        onOpenOperator = { navController.navigate(Routes.profile(it)) },
        onSearchOperator = { operatorId, q -> navController.navigate(Routes.searchOperator(operatorId, q)) },
        onOpenMessage = { conversationId, messageId -> navController.navigate(Routes.chat(conversationId, messageId)) },
        onBack = { navController.popBackStack() },
    )
}

/** 底部标签栏：当前页高亮；点按切到对应标签页。 */
@Composable
private fun PerchTabBar(current: String?, onSelect: (String) -> Unit) {
    // Colors are read from ArkTheme, so the bar follows the current theme.
    val colors = ArkTheme.colors
    // The background comes before the insets padding, so it also fills the navigation-bar inset.
    // height(56.dp) comes after the padding, so the tab row keeps its 56 dp above the inset, and
    // the bar's total height is 56 dp plus the inset.
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .height(56.dp),
    ) {
        // Each Triple is split into route, the Chinese label and the English code line.
        TABS.forEach { (route, label, code) ->
            val selected = route == current
            // Each tab takes an equal share of the width. The selected tab is not clickable, so
            // tapping it again does nothing. testTag gives each tab an id of the form tab_
            // followed by its route.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(enabled = !selected) { onSelect(route) }
                    .testTag("tab_$route"),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Label text uses the primary color when selected and ink2 otherwise.
                    Text(
                        label,
                        style = TextStyle(fontFamily = perchSans, fontWeight = FontWeight.Bold, fontSize = 13.sp),
                        color = if (selected) colors.primary else colors.ink2,
                    )
                    // The small code line under the label uses the data font, with ink3 when the
                    // tab is not selected.
                    Text(
                        code,
                        style = TextStyle(fontFamily = perchData, fontSize = 8.sp, letterSpacing = 0.2.em),
                        color = if (selected) colors.primary else colors.ink3,
                    )
                }
                // A 2 dp primary-colored line across the top of the selected tab's box marks the
                // current tab.
                if (selected) {
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(colors.primary),
                    )
                }
            }
        }
    }
}

/** 标签页之间切换：回到起始页之上、保留并恢复各标签页的状态。 */
private fun NavHostController.switchTab(route: String) {
    // Each tab switch pops everything above the start destination and saves that state.
    // launchSingleTop avoids a duplicate when the target is already on top. restoreState brings
    // back the stack saved for the target tab. For example, open a chat from Conversations, switch
    // to Operators, then back to Conversations: the chat is shown again.
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Shorthand for a required string argument with no default value.
 */
private fun stringArg(name: String) = navArgument(name) { type = NavType.StringType }

/** 路由里的字符串参数；缺失时为空串。 */
private fun NavBackStackEntry.arg(name: String): String = arguments?.getString(name).orEmpty()
