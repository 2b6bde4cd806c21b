/*
 * Thirteen constants; values() and ordinal follow this declaration order.
 */
package cn.norberio.perch.ui.customoperator

/** 立绘特征字段枚举 */
enum class SkinField {
    KEY, BODY_TYPE, RACE_FEATURES, FACE, HAIR, EYES, OVERALL_STYLE, MAIN_COLORS,
    UPPER_BODY, CHEST_FIT, LOWER_BODY, LEGWEAR, ACCESSORIES,
}
