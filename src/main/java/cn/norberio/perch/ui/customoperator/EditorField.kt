/*
 * Seventeen constants in fixed declaration order; reordering them changes each ordinal and what
 * values() returns.
 */
package cn.norberio.perch.ui.customoperator

/** 可单字段编辑的标量字段枚举 */
enum class EditorField {
    ENTITY_ID, NAME_CN, RACE, OPERATOR_CLASS, BRANCH, FACTION, PROFILE,
    MOTIVATION, PERSONALITY, TRAITS, TOPICS, DOCTOR_CALL,
    STYLE, QUOTES, FACTS, INITIAL_MOOD, INITIAL_STATUS,
}
