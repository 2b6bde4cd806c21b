/*
 * A view model for one operator's profile screen keeps all UI state in a single MutableStateFlow.
 * Three collectors started in init feed it lore entries, memory status, and the operator together
 * with its portraits. The operator pack JSON is edited either as raw text or through path-based
 * structured writes, which reparse the current text, mutate the JSONObject tree and reserialize
 * it. Each edit recomputes the dirty flag against `original`, and onSave and onReset replace that
 * baseline here. Repository calls run in viewModelScope and report back through notice or
 * saveError, while a successful chat start emits the conversation id on a channel.
 */
package cn.norberio.perch.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.LoreRepository
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.OperatorPackParser
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PackResetResult
import cn.norberio.perch.data.PackSaveResult
import cn.norberio.perch.data.model.PortraitItem
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OperatorProfileViewModel(
    private val operatorId: String,
    internal val operatorRepository: OperatorRepository,
    private val loreRepository: LoreRepository,
    private val conversationRepository: ConversationRepository,
    private val memoryRepository: MemoryRepository,
    internal val customOperatorRepository: CustomOperatorRepository,
    private val coordinator: PersonaMaintenanceCoordinator,
) : ViewModel() {

    /**
     * Every handler writes through update {}, which applies its copy atomically against the latest
     * value, so concurrent coroutines do not lose each other's fields.
     */
    internal val _state = MutableStateFlow(OperatorProfileUiState(operatorId = operatorId))
    val state: StateFlow<OperatorProfileUiState> = _state.asStateFlow()

    /** 「开始聊天」成功后由此发出目标会话 ID。 */
    private val _startChatEvents = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each id to a single collector once rather than replaying it, and the
     * buffered channel holds ids until the screen collects them.
     */
    val startChatEvents: Flow<String> = _startChatEvents.receiveAsFlow()

    /** 已保存的原始文本，用于计算脏标记 */
    internal var original: String = ""
    internal var loaded = false

    init {
        // 观察本干员的自定义设定
        viewModelScope.launch {
            // This runs for the view model's lifetime, and each emission replaces loreEntries
            // wholesale.
            loreRepository.observeForScope(operatorId).collect { lore ->
                _state.update { it.copy(loreEntries = lore) }
            }
        }

        // 干员定制：观察本干员的状态，绑定时间模式 + 回复配置组
        viewModelScope.launch {
            // The collector is given the view model itself, so it writes into this same state
            // holder.
            memoryRepository.observeStatus(operatorId).collect(StatusFlowCollector(this@OperatorProfileViewModel))
        }

        // 观察干员与立绘，合并后刷新档案状态。
        viewModelScope.launch {
            // combine waits until both flows have emitted once, then emits the latest pair
            // whenever either changes.
            combine(
                operatorRepository.observeOperator(operatorId),
                operatorRepository.observePortraits(operatorId),
            ) { operator, portraits -> operator to portraits }
                .collect(PortraitStateUpdater(this@OperatorProfileViewModel))
        }
    }

    /**
     * 原始源码编辑。只改内存里的文本，未保存前不落盘；与 [original] 比较得出脏标记，并清除先前的错误提示。
     */
    fun onJsonChange(text: String) = _state.update {
        // Because dirty compares the whole text with the baseline, typing the saved text back
        // clears dirty again; old raw and save errors are dropped so they do not outlive the edit.
        it.copy(jsonText = text, dirty = text != original, rawError = null, saveError = null)
    }

    /** 进入原始源码编辑态。 */
    fun onEnterRawEdit() = _state.update { it.copy(rawEditing = true, rawError = null) }

    /** 应用原始源码：格式化并校验后写回编辑区，退出原始源码编辑态；格式错误或缺少名称时提示。 */
    fun onApplyRaw() {
        // On a format error the buffer is left untouched and raw editing stays on, so the user can
        // correct the text in place.
        when (val result = OperatorPackParser.format(_state.value.jsonText)) {
            is OperatorPackParser.FormatResult.Error ->
                _state.update { it.copy(rawError = "JSON 格式错误：${result.detail}") }
            is OperatorPackParser.FormatResult.Ok -> {
                // Parsing runs on the formatted text, and a null result is reported to the user as
                // a missing profile.name_cn.
                val parsed = OperatorPackParser.parse(result.text)
                if (parsed == null) {
                    _state.update { it.copy(rawError = "缺少 profile.name_cn，无法应用。") }
                } else {
                    // The buffer becomes the formatted text, so reformatting alone can change
                    // dirty when the baseline was laid out differently.
                    _state.update {
                        it.copy(
                            jsonText = result.text,
                            dirty = result.text != original,
                            rawEditing = false,
                            rawError = null,
                        )
                    }
                }
            }
        }
    }

    // region 结构化编辑写入通道
    //
    // 结构化面板的每次编辑经「改内存 → 序列化」落到同一 [jsonText]/[dirty]，
    // 保存/重置/删除复用既有管线。

    /** 结构化编辑入口：按 [path] 把叶子写为强类型 JSON 值，原子提交为新文本。路径/类型不合则忽略。 */
    fun onSetValue(path: List<String>, value: Any) {
        // Structured writes are refused while raw editing is on, so they never reparse and
        // overwrite a buffer holding unapplied raw text.
        if (_state.value.rawEditing || path.isEmpty()) return
        // Invalid JSON aborts silently, and the buffer stays as it was.
        val root = parseOrNull(_state.value.jsonText) ?: return
        // When setAt rejects the path, nothing is reserialized and the state is not touched.
        if (!setAt(root, path, value)) return
        // The whole tree is rewritten with two-space indentation, so dirty also reflects any
        // layout difference from the saved baseline.
        val text = root.toString(2)
        _state.update { it.copy(jsonText = text, dirty = text != original) }
    }

    /** 列表「添加项」：按字段名放入与现有项同构的空项。数组路径不可达时忽略。 */
    fun onAddArrayItem(path: List<String>) {
        if (_state.value.rawEditing || path.isEmpty()) return
        val root = parseOrNull(_state.value.jsonText) ?: return
        // Only an existing JSONArray at the path is extended; a missing path or a non-array value
        // is ignored.
        val arr = valueAt(root, path) as? JSONArray ?: return
        // The template is chosen by the last path segment; for example, a path ending in
        // "relationships" appends an object with empty target, relation_type and description.
        arr.put(templateFor(path.last()))
        val text = root.toString(2)
        _state.update { it.copy(jsonText = text, dirty = text != original) }
    }

    /** 列表「删除项」：用户勾选过「记住选择」时直删，否则弹确认。 */
    fun onRequestRemove(path: List<String>, index: Int) {
        if (_state.value.rawEditing || path.isEmpty()) return
        // This flag is set by onConfirmDelete(true) and cleared again by onSave and onReset.
        if (_state.value.suppressDeleteConfirm) {
            removeAt(path, index)
        } else {
            _state.update { it.copy(pendingDelete = DeleteRequest(path, index)) }
        }
    }

    /** 确认删除项；[suppress] 为用户勾选的「不再提醒」。 */
    fun onConfirmDelete(suppress: Boolean) {
        // With no pending request, for example after a second confirm tap, this is a no-op.
        val req = _state.value.pendingDelete ?: return
        if (suppress) _state.update { it.copy(suppressDeleteConfirm = true) }
        // The item is removed before the dialog request is cleared; removeAt rereads the current
        // text, so earlier edits are kept.
        removeAt(req.path, req.index)
        _state.update { it.copy(pendingDelete = null) }
    }

    fun onCancelDelete() = _state.update { it.copy(pendingDelete = null) }

    private fun removeAt(path: List<String>, index: Int) {
        val root = parseOrNull(_state.value.jsonText) ?: return
        val arr = valueAt(root, path) as? JSONArray ?: return
        // An out-of-range index is ignored; with three items, index 3 changes nothing.
        if (index !in 0 until arr.length()) return
        // Removal shifts later items down by one, so indices held by the UI refer to new items
        // afterwards.
        arr.remove(index)
        val text = root.toString(2)
        _state.update { it.copy(jsonText = text, dirty = text != original) }
    }

    // endregion

    // region 换肤即换皮

    /** 切换皮肤：完成后记下所选皮肤，并提示下一轮对话生效。 */
    fun onSelectSkin(key: String) {
        // The notice and selectedSkin are set only after the repository call returns; if that call
        // throws, neither is set.
        viewModelScope.launch {
            operatorRepository.selectSkin(operatorId, key)
            _state.update { it.copy(selectedSkin = key, notice = "已切换到「$key」，下一轮对话生效。") }
        }
    }

    // endregion

    // region 立绘管理

    /** 选中立绘，下一轮对话生效。 */
    fun onSelectPortrait(id: String) {
        viewModelScope.launch {
            operatorRepository.selectPortrait(operatorId, id)
            _state.update { it.copy(notice = "已切换立绘，下一轮对话生效。", selectedPortrait = id) }
        }
    }

    /** 上传本地立绘：自定义干员写入自定义干员库，其他干员写入上传立绘。 */
    fun onUploadPortrait(uri: Uri) {
        viewModelScope.launch {
            // isCustom is read when the coroutine runs, which picks the library that receives the
            // image.
            val ok = if (_state.value.isCustom) {
                customOperatorRepository.addPortrait(operatorId, uri, label = "立绘", description = "")
            } else {
                operatorRepository.addUploadedPortrait(operatorId, uri, label = "立绘", description = "")
            }
            _state.update {
                it.copy(
                    notice = if (ok) "已上传立绘，可在衣橱里编辑描述。" else "图片保存失败，请重试。",
                )
            }
        }
    }

    /** 删除用户自上传立绘；内置立绘不可删。 */
    fun onDeletePortrait(item: PortraitItem) {
        // Built-in portraits return before any coroutine starts. No state is changed here, so any
        // change to the list must come from the observed flows.
        if (item.isBuiltin) return
        viewModelScope.launch {
            if (_state.value.isCustom) {
                customOperatorRepository.deletePortrait(item.id)
            } else {
                operatorRepository.deletePortrait(item.id)
            }
        }
    }

    /** 编辑立绘名称与描述。内置立绘不可编辑。 */
    fun onUpdatePortrait(item: PortraitItem, label: String, description: String) {
        if (item.isBuiltin) return
        viewModelScope.launch {
            if (_state.value.isCustom) {
                customOperatorRepository.updatePortraitMeta(item.id, label, description)
            } else {
                operatorRepository.updatePortraitMeta(item.id, label, description)
            }
        }
    }

    /** 自定义干员：更换头像图片。 */
    fun onReplaceImage(uri: Uri) {
        viewModelScope.launch {
            // A non-custom operator leaves the coroutine without changing anything and without a
            // notice.
            if (!_state.value.isCustom) return@launch
            val ok = customOperatorRepository.replaceAvatar(operatorId, uri)
            _state.update {
                it.copy(
                    notice = if (ok) "已更换图片，切换人格后同样生效。" else "图片保存失败，请重试。",
                )
            }
        }
    }

    // endregion

    /** 永久删除自定义干员（见 [PersonaMaintenanceCoordinator.deleteCustomOperator]）；非自定义干员时忽略。 */
    fun onDeleteCustomOperator() {
        if (!_state.value.isCustom) return
        // The call is delegated without launching a coroutine here, and no notice is set.
        coordinator.deleteCustomOperator(operatorId)
    }

    // region 干员定制

    fun onSetTimeMode(mode: String) {
        viewModelScope.launch {
            operatorRepository.setTimeMode(operatorId, mode)
            // Every mode other than "custom" gets the system-time message.
            val msg = if (mode == "custom") {
                "已切换为自设时间（剧情时间），请在聊天页顶部填写。"
            } else {
                "已切换为系统时间（现实时间），提示词会带上当前日期与时刻。"
            }
            _state.update { it.copy(timeMode = mode, notice = msg) }
        }
    }

    // 拖动时只在内存里 clamp 并更新；onReplySettingsCommit 时统一写回仓库。
    fun onReplyCountChange(value: Int) = _state.update { it.copy(replyCount = value.coerceIn(1, 16)) }
    /**
     * Weights are clamped into 0..1; for example, 1.4f is stored as 1f.
     */
    fun onReplyCountWeightChange(value: Float) = _state.update { it.copy(replyCountWeight = value.coerceIn(0f, 1f)) }
    /**
     * The length level is clamped into 0..7, so 9 is stored as 7.
     */
    fun onReplyLengthLevelChange(value: Int) = _state.update { it.copy(replyLengthLevel = value.coerceIn(0, 7)) }
    fun onReplyLengthWeightChange(value: Float) = _state.update { it.copy(replyLengthWeight = value.coerceIn(0f, 1f)) }

    fun onReplySettingsCommit() {
        // The snapshot is taken before the launch, so the values committed are those present at
        // commit time, even if a slider moves before the coroutine runs.
        val s = _state.value
        viewModelScope.launch {
            operatorRepository.setReplySettings(
                operatorId,
                s.replyCount,
                s.replyCountWeight,
                s.replyLengthLevel,
                s.replyLengthWeight,
            )
        }
    }

    // endregion

    fun onStartChat() {
        val s = _state.value
        // Unsaved edits block the start of a chat, and the user only gets a notice.
        if (s.dirty) {
            _state.update { it.copy(notice = "请先保存档案修改，再开始聊天。") }
            return
        }
        viewModelScope.launch {
            try {
                // The name comes from the snapshot taken before the launch.
                val conv = conversationRepository.getOrCreateForOperator(operatorId, s.nameCn)
                _startChatEvents.send(conv.id)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the end of viewModelScope is not shown to the
                // user as an error notice.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes a notice, with a fallback when the exception has no
                // message.
                _state.update { it.copy(notice = "无法开始对话：${e.message ?: "未知错误"}") }
            }
        }
    }

    /** 保存编辑区原始文本。成功刷新 [original] 并提示；非法 JSON / nameCn 缺失 / 档案消失 / 硬字段改动 → 对应错误提示。 */
    fun onSave() {
        val s = _state.value
        // This guard blocks a second save while one is running, and any save with nothing to
        // write.
        if (s.isSaving || !s.dirty) return
        // isSaving is set synchronously before the launch, so a second tap made in the meantime
        // already sees it.
        _state.update { it.copy(isSaving = true, notice = null, saveError = null) }
        viewModelScope.launch {
            // The snapshot text is what gets submitted, not whatever the buffer holds when the
            // save completes.
            when (val result = operatorRepository.savePackText(operatorId, s.jsonText)) {
                is PackSaveResult.Success -> {
                    // The baseline is the submitted text s.jsonText. If the user typed during the
                    // save, the buffer differs from it and stays dirty.
                    original = s.jsonText
                    // A successful save also drops any pending delete dialog and ends the "don't
                    // ask again" choice.
                    _state.update {
                        it.copy(
                            dirty = it.jsonText != original,
                            isSaving = false,
                            notice = "已保存「${result.nameCn}」的档案。",
                            pendingDelete = null,
                            suppressDeleteConfirm = false,
                        )
                    }
                }
                is PackSaveResult.InvalidJson ->
                    _state.update { it.copy(isSaving = false, saveError = "JSON 格式错误：${result.detail}") }
                is PackSaveResult.ImmutableField ->
                    _state.update { it.copy(isSaving = false, saveError = result.detail) }
                // The payload-free results are matched by equality, without an is-check.
                PackSaveResult.MissingName ->
                    _state.update { it.copy(isSaving = false, saveError = "缺少 profile.name_cn，无法保存。") }
                PackSaveResult.NotFound ->
                    _state.update { it.copy(isSaving = false, saveError = "档案不存在，可能已被删除。") }
            }
        }
    }

    /** 恢复初始档案。成功后以恢复后的内容刷新编辑区；无备份或档案不存在时提示。 */
    fun onReset() {
        // A reset is allowed even when nothing is dirty, and it discards any unsaved buffer.
        if (_state.value.isSaving) return
        _state.update { it.copy(isSaving = true, notice = null, saveError = null) }
        viewModelScope.launch {
            when (val result = operatorRepository.resetPack(operatorId)) {
                is PackResetResult.Success -> {
                    // The text is reloaded after the reset; a null result becomes an empty buffer.
                    val packJson = operatorRepository.getPackText(operatorId).orEmpty()
                    // The reloaded text becomes the baseline, which is why dirty can be forced to
                    // false.
                    original = packJson
                    _state.update {
                        it.copy(
                            jsonText = packJson,
                            dirty = false,
                            rawEditing = false,
                            rawError = null,
                            isSaving = false,
                            notice = "已恢复「${result.nameCn}」的初始档案。",
                            pendingDelete = null,
                            suppressDeleteConfirm = false,
                        )
                    }
                }
                PackResetResult.NoBackup ->
                    _state.update { it.copy(isSaving = false, saveError = "这份档案还没有备份，无法重置。") }
                PackResetResult.NotFound ->
                    _state.update { it.copy(isSaving = false, saveError = "档案不存在，可能已被删除。") }
            }
        }
    }

    /** 新建或编辑本干员的自定义设定（按 id upsert）。 */
    fun onSaveLore(entry: LoreEntry) {
        viewModelScope.launch {
            loreRepository.upsert(entry, operatorId)
            // A blank title is shown with a placeholder name in the notice.
            _state.update { it.copy(notice = "已保存自定义设定「${entry.title.ifBlank { "未命名" }}」。") }
        }
    }

    /** 删除任一设定，按 id 删。 */
    fun onDeleteLore(id: String) {
        viewModelScope.launch {
            loreRepository.delete(id)
            _state.update { it.copy(notice = "已删除自定义设定。") }
        }
    }

    /** 清理该干员的全部聊天记录，记忆不受影响。 */
    fun onClearChatRecords() {
        viewModelScope.launch {
            conversationRepository.clearMessagesForOperator(operatorId)
            _state.update { it.copy(notice = "已清理该干员的全部聊天记录，记忆未受影响。") }
        }
    }

    /** 删除该干员的记忆并归档先前的聊天记录。 */
    fun onDeleteOperatorMemory() {
        viewModelScope.launch {
            memoryRepository.deleteAllAndArchive(operatorId)
            _state.update { it.copy(notice = "已删除该干员的记忆；先前聊天记录已归档，后续对话将从头开始。") }
        }
    }

    fun onDismissNotice() = _state.update { it.copy(notice = null) }

    // region helpers

    /** 把结构化字段拼成档案总览头部的一行摘要（空字段略去）。 */
    internal fun summaryOf(operatorClass: String, faction: String, imageCount: Int): String =
        listOf(operatorClass, faction)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .takeIf { it.isNotEmpty() }
            .let { base ->
                val parts = mutableListOf<String>()
                // For example, ("Guard", "", 3) gives "Guard · 立绘 3 张", while two blank fields and
                // 0 images give an empty string.
                if (base != null) parts += base
                if (imageCount > 0) parts += "立绘 $imageCount 张"
                parts.joinToString(" · ")
            }

    /** 静默解析 pack JSON（非法返回 null，不弹提示——供结构化写入通道就地改写用）。 */
    private fun parseOrNull(text: String): JSONObject? = try {
        // Any parse exception maps to null, so callers only have to check for null.
        JSONObject(text)
    } catch (_: Exception) {
        null
    }

    /** 沿 [path] 取值（Object 用 key、Array 用十进制下标）；路径不可达返回 null。 */
    private fun valueAt(root: JSONObject, path: List<String>): Any? {
        // Each segment steps one level down; for example, ["relationships","0","target"] goes key,
        // then index, then key.
        var cur: Any? = root
        for (seg in path) {
            cur = when (cur) {
                is JSONObject -> cur.opt(seg) ?: return null
                is JSONArray -> {
                    // A non-numeric segment applied to an array ends the walk with null.
                    val i = seg.toIntOrNull() ?: return null
                    if (i !in 0 until cur.length()) return null
                    cur.opt(i) ?: return null
                }
                else -> return null
            }
        }
        return cur
    }

    /** 把 [value] 写到 [path] 指向的容器槽位；路径非法返回 false。 */
    private fun setAt(root: JSONObject, path: List<String>, value: Any): Boolean {
        // A single-segment path writes straight into the root; longer paths resolve the parent
        // first.
        val parent = if (path.size == 1) root else valueAt(root, path.dropLast(1))
        val seg = path.last()
        return when (parent) {
            is JSONObject -> { parent.put(seg, value); true }
            is JSONArray -> {
                val i = seg.toIntOrNull() ?: return false
                // Arrays accept writes only into existing slots and never grow here; appending is
                // done by onAddArrayItem, while objects accept new or existing keys.
                if (i !in 0 until parent.length()) false else { parent.put(i, value); true }
            }
            else -> false
        }
    }

    /** 新增数组项的空模板：按数组字段名给出字段齐全的空对象，其余数组用空字符串。 */
    private fun templateFor(arrayKey: String): Any = when (arrayKey) {
        "relationships" -> JSONObject().put("target", "").put("relation_type", "").put("description", "")
        "timeline_experience" -> JSONObject().put("time", "").put("event", "")
        else -> ""
    }

    // endregion
}
