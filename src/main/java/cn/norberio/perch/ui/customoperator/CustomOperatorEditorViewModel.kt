/*
 * Backs a form that creates or edits a custom operator, holding every field in one immutable UI
 * state that each handler replaces through MutableStateFlow.update. When a non-blank id is given,
 * init loads the stored definition and toForm unpacks its pack JSON into the form; otherwise the
 * form starts empty and marked new. Edits to a new operator's id start a cancellable, delayed
 * availability check whose outcome sets idBlocked. onSave validates a snapshot, converts it with
 * toInput, then either creates the operator or runs saveExisting, and maps the result into the
 * notice, saved id or id error fields.
 */
package cn.norberio.perch.ui.customoperator

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.CustomOperatorPackBuilder
import cn.norberio.perch.data.CustomOperatorRepository
import cn.norberio.perch.data.CustomOperatorResult
import cn.norberio.perch.data.local.CustomOperatorEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Editor state for creating or editing a custom operator. The id
 * availability check runs after a 300 ms debounce.
 */
class CustomOperatorEditorViewModel(
    private val operatorId: String?,
    private val repository: CustomOperatorRepository,
) : ViewModel() {

    /**
     * isNew uses isNullOrBlank, so both null and "" open an empty creation form and skip the load
     * in init.
     */
    private val _state = MutableStateFlow(CustomOperatorEditorUiState(isNew = operatorId.isNullOrBlank()))
    val state: StateFlow<CustomOperatorEditorUiState> = _state.asStateFlow()

    /**
     * Holds the pending id check so the next keystroke can cancel it; this is what makes the wait
     * act as a debounce.
     */
    private var idCheckJob: Job? = null
    /**
     * Kept outside the UI state, which only carries its string form; it is non-null only after
     * onAvatarPicked, and only then does a save send or replace an avatar.
     */
    private var avatarUri: Uri? = null

    init {
        if (!operatorId.isNullOrBlank()) load(operatorId)
    }

    private fun load(id: String) {
        viewModelScope.launch {
            // The spinner flag is cleared by both branches below: by the not-found notice or by
            // toForm.
            _state.update { it.copy(isLoading = true) }
            val existing = repository.definition(id)
            if (existing == null) {
                _state.update { it.copy(isLoading = false, notice = "该自定义干员不存在。") }
                return@launch
            }
            // toForm takes the current state as receiver, so it keeps any field it does not
            // overwrite.
            _state.update { it.toForm(existing) }
        }
    }

    fun onTextChange(field: EditorField, value: String) {
        // update may rerun this lambda if another update lands in between, so it only builds a new
        // copy and has no side effects.
        _state.update { current ->
            val next = when (field) {
                // Any change to the id drops the previous check message and block, so a Conflict
                // from an earlier save stops failing validation as soon as the id is edited.
                EditorField.ENTITY_ID -> current.copy(entityId = value, idMessage = null, idBlocked = false)
                EditorField.NAME_CN -> current.copy(nameCn = value)
                EditorField.RACE -> current.copy(race = value)
                EditorField.OPERATOR_CLASS -> current.copy(operatorClass = value)
                EditorField.BRANCH -> current.copy(branch = value)
                EditorField.FACTION -> current.copy(faction = value)
                EditorField.PROFILE -> current.copy(profile = value)
                EditorField.MOTIVATION -> current.copy(motivation = value)
                EditorField.PERSONALITY -> current.copy(personality = value)
                EditorField.TRAITS -> current.copy(traitsText = value)
                EditorField.TOPICS -> current.copy(topicsText = value)
                EditorField.DOCTOR_CALL -> current.copy(doctorCall = value)
                EditorField.STYLE -> current.copy(style = value)
                EditorField.QUOTES -> current.copy(quotesText = value)
                EditorField.FACTS -> current.copy(factsText = value)
                EditorField.INITIAL_MOOD -> current.copy(initialMood = value)
                EditorField.INITIAL_STATUS -> current.copy(initialStatus = value)
            }
            // Clear the inline error for the edited field.
            next.copy(errors = next.errors - field)
        }
        // Reads the state after the update; only new operators get an availability check, because
        // saveExisting ignores the edited id anyway.
        if (field == EditorField.ENTITY_ID && _state.value.isNew) {
            scheduleIdCheck(value)
        }
    }

    /**
     * The avatar model becomes the Uri string, so the form can show the picked image before
     * anything is saved.
     */
    fun onAvatarPicked(uri: Uri) {
        avatarUri = uri
        _state.update { it.copy(avatarModel = uri.toString()) }
    }

    /**
     * An index outside the list returns the current state unchanged, so a stale index from the UI
     * is a no-op rather than an exception.
     */
    fun onTimelineChange(index: Int, field: TimelineField, value: String) {
        _state.update { current ->
            if (index < 0 || index >= current.timeline.size) return@update current
            // The entry is replaced in a copied list, so the old state's list is never mutated.
            val list = current.timeline.toMutableList()
            val entry = list[index]
            list[index] = when (field) {
                TimelineField.TIME -> entry.copy(time = value)
                TimelineField.EVENT -> entry.copy(event = value)
            }
            current.copy(timeline = list)
        }
    }

    /**
     * Appends an entry built from TimelineEntry's default arguments.
     */
    fun onAddTimeline() {
        _state.update { it.copy(timeline = it.timeline + CustomOperatorPackBuilder.TimelineEntry()) }
    }

    /**
     * Out-of-range indexes leave the state as is, the same rule as in the change handlers.
     */
    fun onRemoveTimeline(index: Int) {
        _state.update {
            if (index < 0 || index >= it.timeline.size) it
            else it.copy(timeline = it.timeline.toMutableList().apply { removeAt(index) })
        }
    }

    /**
     * Same bounds rule and copy-then-replace pattern as onTimelineChange, applied to
     * relationships.
     */
    fun onRelationChange(index: Int, field: RelationField, value: String) {
        _state.update { current ->
            if (index < 0 || index >= current.relationships.size) return@update current
            val list = current.relationships.toMutableList()
            val entry = list[index]
            list[index] = when (field) {
                RelationField.TARGET -> entry.copy(target = value)
                RelationField.TYPE -> entry.copy(relationType = value)
                RelationField.DESCRIPTION -> entry.copy(description = value)
            }
            current.copy(relationships = list)
        }
    }

    fun onAddRelation() {
        _state.update { it.copy(relationships = it.relationships + CustomOperatorPackBuilder.Relation()) }
    }

    fun onRemoveRelation(index: Int) {
        _state.update {
            if (index < 0 || index >= it.relationships.size) it
            else it.copy(relationships = it.relationships.toMutableList().apply { removeAt(index) })
        }
    }

    /**
     * Same bounds rule as the other list editors; each SkinField maps to exactly one property of
     * the copied SkinForm.
     */
    fun onSkinChange(index: Int, field: SkinField, value: String) {
        _state.update { current ->
            if (index < 0 || index >= current.skins.size) return@update current
            val list = current.skins.toMutableList()
            val entry = list[index]
            list[index] = when (field) {
                SkinField.KEY -> entry.copy(key = value)
                SkinField.BODY_TYPE -> entry.copy(bodyType = value)
                SkinField.RACE_FEATURES -> entry.copy(raceFeatures = value)
                SkinField.FACE -> entry.copy(face = value)
                SkinField.HAIR -> entry.copy(hair = value)
                SkinField.EYES -> entry.copy(eyes = value)
                SkinField.OVERALL_STYLE -> entry.copy(overallStyle = value)
                SkinField.MAIN_COLORS -> entry.copy(mainColors = value)
                SkinField.UPPER_BODY -> entry.copy(upperBody = value)
                SkinField.CHEST_FIT -> entry.copy(chestFit = value)
                SkinField.LOWER_BODY -> entry.copy(lowerBody = value)
                SkinField.LEGWEAR -> entry.copy(legwear = value)
                SkinField.ACCESSORIES -> entry.copy(accessories = value)
            }
            current.copy(skins = list)
        }
    }

    fun onAddSkin() {
        _state.update {
            // The default key numbers from the current count: with 2 skins the new one ends in 3.
            // After a removal the count shrinks, so a later add can repeat an existing number.
            val next = "立绘 ${it.skins.size + 1}"
            it.copy(skins = it.skins + CustomOperatorPackBuilder.SkinForm(key = next))
        }
    }

    fun onRemoveSkin(index: Int) {
        _state.update {
            if (index < 0 || index >= it.skins.size) it
            else it.copy(skins = it.skins.toMutableList().apply { removeAt(index) })
        }
    }

    fun onReplyCountChange(value: Int) {
        // Clamped to 1..16: a request of 20 stores 16, and 0 stores 1.
        _state.update { it.copy(replyCount = value.coerceIn(1, 16)) }
    }

    fun onReplyCountWeightChange(value: Float) {
        // Weights are clamped to 0..1, so 1.5f is stored as 1f.
        _state.update { it.copy(replyCountWeight = value.coerceIn(0f, 1f)) }
    }

    fun onReplyLengthLevelChange(value: Int) {
        // Clamped to 0..7: -1 stores 0.
        _state.update { it.copy(replyLengthLevel = value.coerceIn(0, 7)) }
    }

    fun onReplyLengthWeightChange(value: Float) {
        _state.update { it.copy(replyLengthWeight = value.coerceIn(0f, 1f)) }
    }

    fun onDismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    fun onSave() {
        val snapshot = _state.value
        // The saving flag blocks a second save while one is in flight; it is set below and cleared
        // by every result branch.
        if (snapshot.saving) return
        // Validate required fields before saving.
        val errors = validate(snapshot)
        // On failure the whole error map replaces the old one, and the edit handler later removes
        // each field's entry as that field is edited.
        if (errors.isNotEmpty()) {
            _state.update { it.copy(errors = errors, notice = "还有必填内容没有填写。") }
            return
        }
        // Everything sent below comes from snapshot, so edits made after this point are not part
        // of this save.
        _state.update { it.copy(saving = true, notice = null) }
        viewModelScope.launch {
            val result = try {
                val input = snapshot.toInput()
                when {
                    snapshot.isNew -> repository.create(
                        input,
                        avatarUri,
                        snapshot.initialMood,
                        snapshot.initialStatus,
                        snapshot.replyCount,
                        snapshot.replyCountWeight,
                        snapshot.replyLengthLevel,
                        snapshot.replyLengthWeight,
                    )
                    else -> saveExisting(operatorId ?: snapshot.entityId, input, snapshot)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends when the scope is
                // cancelled, instead of being shown as a save failure.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes an Invalid result, so it takes the notice path below
                // and clears saving.
                CustomOperatorResult.Invalid("保存失败：" + (e.message ?: "未知错误"))
            }
            when (result) {
                is CustomOperatorResult.Success ->
                    _state.update {
                        it.copy(
                            saving = false,
                            savedOperatorId = result.entityId,
                            notice = "已保存「${result.nameCn}」。",
                        )
                    }
                is CustomOperatorResult.Conflict ->
                    _state.update {
                        // A conflict is shown on the id field, not as a notice, and idBlocked
                        // makes the next validate fail until the id is edited.
                        it.copy(
                            saving = false,
                            idBlocked = true,
                            idMessage = result.message,
                        )
                    }
                is CustomOperatorResult.Invalid ->
                    _state.update { it.copy(saving = false, notice = result.message) }
            }
        }
    }

    /**
     * Persists the form, reply settings and initial status of an existing
     * operator, and replaces the avatar only when a new one was picked.
     */
    private suspend fun saveExisting(
        id: String,
        input: CustomOperatorPackBuilder.Input,
        current: CustomOperatorEditorUiState,
    ): CustomOperatorResult {
        // Force the id to match the original row.
        val pack = CustomOperatorPackBuilder.build(input.copy(entityId = id))
        // Only this call's outcome can turn the save into a failure; the later updates are not
        // checked here.
        val ok = repository.updateDefinition(id, pack)
        if (!ok) return CustomOperatorResult.Invalid("档案保存失败，请重试。")
        repository.updateReplySettings(
            id,
            current.replyCount,
            current.replyCountWeight,
            current.replyLengthLevel,
            current.replyLengthWeight,
        )
        // Reply settings and initial status are written after the definition, using values from
        // the same snapshot.
        repository.updateInitialStatus(id, current.initialMood, current.initialStatus)
        avatarUri?.let { uri -> repository.replaceAvatar(id, uri) }
        // nameCn comes from toInput, so it is the trimmed name.
        return CustomOperatorResult.Success(id, input.nameCn)
    }

    /**
     * Fields count as empty after trimming, so "  " fails the same way as "".
     */
    private fun validate(state: CustomOperatorEditorUiState): Map<EditorField, String> {
        val errors = mutableMapOf<EditorField, String>()
        if (state.entityId.trim().isEmpty()) errors[EditorField.ENTITY_ID] = "请填写英文名 / ID"
        if (state.nameCn.trim().isEmpty()) errors[EditorField.NAME_CN] = "请填写中文名"
        if (state.race.trim().isEmpty()) errors[EditorField.RACE] = "请填写种族"
        if (state.operatorClass.trim().isEmpty()) errors[EditorField.OPERATOR_CLASS] = "请填写职业"
        if (state.faction.trim().isEmpty()) errors[EditorField.FACTION] = "请填写阵营"
        if (state.profile.trim().isEmpty()) errors[EditorField.PROFILE] = "请填写背景故事"
        // This runs after the empty-id check, so when both apply, the blocked message replaces the
        // empty-id message under the same key.
        if (state.idBlocked) errors[EditorField.ENTITY_ID] = "标识符已被占用"
        return errors
    }

    private fun scheduleIdCheck(value: String) {
        // The earlier check is cancelled before the blank test, so clearing the field still stops
        // a stale result from landing.
        idCheckJob?.cancel()
        if (value.isBlank()) return
        idCheckJob = viewModelScope.launch {
            // Typing "a" then "ab" within 300 ms cancels the first job during this delay, so only
            // "ab" is checked.
            delay(300)
            // operatorId is passed along with the value; both Conflict and Invalid block the id,
            // and only Success clears the block.
            when (val outcome = repository.checkId(value, operatorId)) {
                is CustomOperatorResult.Conflict ->
                    _state.update { it.copy(idBlocked = true, idMessage = outcome.message) }
                is CustomOperatorResult.Invalid ->
                    _state.update { it.copy(idBlocked = true, idMessage = outcome.message) }
                is CustomOperatorResult.Success ->
                    _state.update { it.copy(idBlocked = false, idMessage = "该标识符可用") }
            }
        }
    }

    /**
     * Text fields are trimmed; the four multi-line texts are turned into lists by
     * CustomOperatorPackBuilder.lines, and the timeline, relationship and skin lists are passed as
     * they are.
     */
    private fun CustomOperatorEditorUiState.toInput(): CustomOperatorPackBuilder.Input =
        CustomOperatorPackBuilder.Input(
            entityId = entityId.trim(),
            nameCn = nameCn.trim(),
            race = race.trim(),
            operatorClass = operatorClass.trim(),
            branch = branch.trim(),
            faction = faction.trim(),
            profileSummary = profile.trim(),
            motivation = motivation.trim(),
            personality = personality.trim(),
            personalityTraits = CustomOperatorPackBuilder.lines(traitsText),
            topics = CustomOperatorPackBuilder.lines(topicsText),
            doctorCall = doctorCall.trim(),
            styleSummary = style.trim(),
            quotes = CustomOperatorPackBuilder.lines(quotesText),
            facts = CustomOperatorPackBuilder.lines(factsText),
            timeline = timeline,
            relationships = relationships,
            skins = skins,
        )

    /**
     * entityId is taken from the stored row rather than from the pack. List fields are joined with
     * newlines so they appear as multi-line text. A blank avatarPath becomes a null avatar model.
     */
    private fun CustomOperatorEditorUiState.toForm(definition: CustomOperatorEntity): CustomOperatorEditorUiState {
        val input = CustomOperatorPackBuilder.read(definition.packJson)
        return copy(
            isLoading = false,
            isNew = false,
            entityId = definition.entityId,
            nameCn = input.nameCn,
            race = input.race,
            operatorClass = input.operatorClass,
            branch = input.branch,
            faction = input.faction,
            profile = input.profileSummary,
            motivation = input.motivation,
            personality = input.personality,
            traitsText = input.personalityTraits.joinToString("\n"),
            topicsText = input.topics.joinToString("\n"),
            doctorCall = input.doctorCall,
            style = input.styleSummary,
            quotesText = input.quotes.joinToString("\n"),
            factsText = input.facts.joinToString("\n"),
            timeline = input.timeline,
            relationships = input.relationships,
            skins = input.skins,
            initialMood = definition.initialMood,
            initialStatus = definition.initialStatus,
            replyCount = definition.replyCount,
            replyCountWeight = definition.replyCountWeight,
            replyLengthLevel = definition.replyLengthLevel,
            replyLengthWeight = definition.replyLengthWeight,
            avatarModel = definition.avatarPath.takeIf { it.isNotBlank() },
        )
    }
}
