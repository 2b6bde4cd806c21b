package cn.norberio.perch.data

/**
 * 消息的场景模式（MessageEntity.sceneMode）。
 */
object Scenes {
    /** 普通消息：不区分场景描述与对话。 */
    const val NORMAL = "normal"
}
