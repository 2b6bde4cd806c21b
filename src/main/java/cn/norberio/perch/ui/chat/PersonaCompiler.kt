package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.model.Operator
import cn.norberio.perch.orchestration.OperatorPromptBuilder
import cn.norberio.perch.orchestration.PersonaPrompt

/**
 * 由干员档案组装会话用的人设 Prompt，组装方式与 [OperatorCollector] 相同：包 JSON、中文名作兜底名、当前皮肤。
 */
internal object PersonaCompiler {
    fun buildPersonaPrompt(op: Operator): PersonaPrompt =
        OperatorPromptBuilder.build(op.packJson, op.nameCn, op.selectedSkin)
}
