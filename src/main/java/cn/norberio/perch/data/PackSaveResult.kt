/*
 * Outcome of savePackText: the saved Chinese name, or the reason the text was rejected before the
 * operator row was written.
 */
package cn.norberio.perch.data

/** 档案文本保存结果 */
sealed interface PackSaveResult {
    data class Success(val nameCn: String) : PackSaveResult
    data object MissingName : PackSaveResult
    /** 内容不是合法 JSON */
    data class InvalidJson(val detail: String) : PackSaveResult
    data object NotFound : PackSaveResult
    /** 保存被阻止：试图修改不可改字段，或原档案无法校验、公共定义写入失败 */
    data class ImmutableField(val detail: String) : PackSaveResult
}
