/*
 * Applies each operator emission to a ChatViewModel by writing its internal fields directly. It
 * stores the operator and rebuilds the persona prompt from the pack data and prompt portrait. It
 * then copies name, avatar and time mode into state, and the custom time on first load only.
 * observeOperator creates one per emission and reads operatorLoaded before calling it, because
 * this class sets that flag.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.orchestration.OperatorPromptBuilder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 监听当前干员流：变化时重组人设 Prompt、同步名称/头像/时间模式（仅首次加载到干员时同步自定义时间）。 */
internal class OperatorCollector(
    private val vm: ChatViewModel,
) : FlowCollector<Operator?> {
    override suspend fun emit(op: Operator?) {
        vm.activeOperator = op
        // 人设组装失败只记日志不中断，人设置空。
        runCatching {
            if (op == null) return@runCatching null
            val portrait = vm.operatorRepository.promptPortrait(op.id)
            // A portrait from the repository overrides the operator's selected skin when it has
            // one.
            OperatorPromptBuilder.build(
                op.packJson,
                op.nameCn,
                portrait.first ?: op.selectedSkin,
                portrait.second,
            )
        }.onFailure {
            ChatLogStore.append(ChatLogStore.Kind.ERROR, "人设组装失败：${it.message}")
        }.getOrNull().let { vm.personaPrompt = it }
        // Computed before operatorLoaded is set, so it is true only for the first non-null
        // operator.
        val firstLoad = !vm.operatorLoaded && op != null
        if (op != null) {
            vm.operatorLoaded = true
        }
        vm._state.update {
            it.copy(
                operatorName = op?.nameCn ?: it.operatorName,
                operatorAvatar = op?.displayAvatar,
                timeMode = op?.timeMode ?: it.timeMode,
                // 只在首次加载到干员时采用其自定义时间；之后的刷新保留当前值
                customTime =
                if (firstLoad) {
                    op?.customTime ?: ""
                } else {
                    it.customTime
                },
            )
        }
    }
}
