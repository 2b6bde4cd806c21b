package cn.norberio.perch.data.local

/// [CharacterCardEntity.sourceFormat] 的取值约定。Room 存字符串、不强绑枚举，
/// 加新来源格式无需改表结构。
object CardSourceFormat {
    /** 硬编码预设角色 */
    const val BUILTIN = "builtin"

    /** 酒馆角色卡 JSON */
    const val TAVERN_JSON = "tavern_json"

    /** 酒馆角色卡 PNG */
    const val TAVERN_PNG = "tavern_png"
}
