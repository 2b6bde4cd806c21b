package cn.norberio.perch.data

/**
 * 备份包 v3 布局里只在整体（全部人格）导出时才写出的类别。
 */
object BackupLayout {
    /** 服务商配置（shared/provider_data.json）。 */
    const val CATEGORY_PROVIDER = BackupCategory.PROVIDER

    /** 应用偏好与搜索历史（settings_data.json）。 */
    const val CATEGORY_SYSTEM = BackupCategory.SETTINGS
}
