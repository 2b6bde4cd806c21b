/*
 * Turns each emission of an operator and its repository portraits into profile screen state on the
 * view model's shared state flow. A missing operator ends loading with an error and changes
 * nothing else. Otherwise skins come from the pack JSON, an effective skin is chosen, and built-in
 * skin portraits are placed ahead of stored ones. The view model's loaded flag separates the first
 * non-null emission, which also seeds the pack text and the original copy and clears dirty, from
 * later emissions.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.OperatorPackParser
import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.data.model.PortraitItem

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PortraitStateUpdater(private val viewModel: OperatorProfileViewModel) : FlowCollector<Pair<Operator?, List<PortraitItem>>> {
    override suspend fun emit(value: Pair<Operator?, List<PortraitItem>>) {
        val op = value.first
        val repositoryPortraits = value.second
        // A null operator does not set loaded, so a later non-null emission still takes the
        // first-load branch.
        if (op == null) {
            viewModel._state.update { it.copy(isLoading = false, loadError = "档案不存在，可能已被删除。") }
            return
        }
        // Skins follow the pack's key order, and a key with no skinImages entry gets a null image
        // path.
        val entries = OperatorPackParser.skinKeys(op.packJson).map {
            SkinItem(it, op.skinImages[it])
        }
        // A saved selection that no longer matches a skin key falls back to the first skin.
        val effectiveSkin = op.selectedSkin.takeIf { s -> entries.any { it.key == s } }
            ?: entries.firstOrNull()?.key

        // Built-in items use the skin key as both id and label with source "builtin", so the
        // deleter and updater send them to the operator repository, not the custom one.
        val builtinPortraits = entries.map { skinItem ->
            PortraitItem(
                id = skinItem.key,
                label = skinItem.key,
                path = skinItem.imagePath,
                description = "",
                source = "builtin",
            )
        }
        // The repository list carries the built-in skins too; they are rebuilt above from this
        // operator emission, so only the stored (uploaded or custom) portraits are kept here.
        val storedPortraits = repositoryPortraits.filter { !it.isBuiltin }
        val allPortraits = builtinPortraits + storedPortraits

        // loaded is set before the update, so the next emission takes the other branch.
        if (!viewModel.loaded) {
            viewModel.loaded = true
            viewModel.original = op.packJson
            // A null selectedPortrait falls back to the effective skin: with skin keys a and c and
            // a saved skin b, both selections become a, and with no keys both are null.
            viewModel._state.update {
                it.copy(
                    isLoading = false,
                    nameCn = op.nameCn,
                    summary = viewModel.summaryOf(op.operatorClass, op.faction, op.imagePaths.size),
                    faction = op.faction,
                    avatarPath = op.displayAvatar,
                    jsonText = op.packJson,
                    dirty = false,
                    skins = entries,
                    selectedSkin = effectiveSkin,
                    timeMode = op.timeMode,
                    replyCount = op.replyCount,
                    replyCountWeight = op.replyCountWeight,
                    replyLengthLevel = op.replyLengthLevel,
                    replyLengthWeight = op.replyLengthWeight,
                    hasBackup = op.hasBackup,
                    isCustom = op.isCustom,
                    portraits = allPortraits,
                    selectedPortrait = op.selectedPortrait ?: effectiveSkin,
                )
            }
        } else {
            // Later emissions keep the edited pack text untouched.
            viewModel._state.update {
                it.copy(
                    nameCn = op.nameCn,
                    summary = viewModel.summaryOf(op.operatorClass, op.faction, op.imagePaths.size),
                    faction = op.faction,
                    avatarPath = op.displayAvatar,
                    skins = entries,
                    selectedSkin = effectiveSkin,
                    timeMode = op.timeMode,
                    replyCount = op.replyCount,
                    replyCountWeight = op.replyCountWeight,
                    replyLengthLevel = op.replyLengthLevel,
                    replyLengthWeight = op.replyLengthWeight,
                    hasBackup = op.hasBackup,
                    isCustom = op.isCustom,
                    portraits = allPortraits,
                    selectedPortrait = op.selectedPortrait ?: effectiveSkin,
                )
            }
        }
    }
}
