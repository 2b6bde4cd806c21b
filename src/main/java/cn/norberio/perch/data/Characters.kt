package cn.norberio.perch.data

/**
 * 角色卡相关的固定值。
 */
object Characters {
    /** 未绑定角色卡的会话在备份导入时使用的角色卡 id。 */
    const val DEFAULT_ID = "default"
}
