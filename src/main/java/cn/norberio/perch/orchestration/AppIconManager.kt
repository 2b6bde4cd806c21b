/*
 * Switches the launcher icon by enabling one of two activity-alias components and disabling the
 * other through PackageManager. The style is first normalized by AppIcons, and only the value
 * "line" selects the line alias; any other value falls back to the default alias. Failures are
 * caught and logged as a warning with only the exception class name, so apply never throws to its
 * caller.
 */
package cn.norberio.perch.orchestration

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import cn.norberio.perch.data.AppIcons

/** 管理启动器图标风格（PackageManager 图标别名的启用）。 */
object AppIconManager {

    /**
     * Alias class names are combined with context.packageName to build each ComponentName.
     */
    private const val DEFAULT_ALIAS = "cn.norberio.perch.DefaultIconAlias"
    private const val LINE_ALIAS = "cn.norberio.perch.LineIconAlias"
    private const val TAG = "AppIconManager"

    /** 启用与所选风格对应的桌面别名，并禁用另一个。 */
    fun apply(context: Context, style: String) {
        val packageManager = context.packageManager
        val useLine = AppIcons.normalize(style) == "line"
        val enabledComponent =
            ComponentName(context.packageName, if (useLine) LINE_ALIAS else DEFAULT_ALIAS)
        val disabledComponent =
            ComponentName(context.packageName, if (useLine) DEFAULT_ALIAS else LINE_ALIAS)
        // 先启用目标别名，再禁用旧别名；DONT_KILL_APP 使切换时不结束本进程。
        runCatching {
            packageManager.setComponentEnabledSetting(
                enabledComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // If this call throws, the target alias is already enabled, so both aliases stay
            // enabled until a later apply succeeds.
            packageManager.setComponentEnabledSetting(
                disabledComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }.onFailure { throwable ->
            // 只记录异常类型，不记录完整异常。
            Log.w(
                TAG,
                "切换图标失败：${throwable::class.simpleName}",
            )
        }
    }
}
