package cn.norberio.perch.orchestration

/**
 * 更新弹窗的界面状态。
 * - [visible]：是否显示弹窗；后台下载时为 false，阶段照常推进。
 * - [progress]：下载进度 0..1，[progressText] 为对应的文字。
 * - [message]：失败原因，或安装前的补充说明。
 */
data class UpdateUiState(
    val stage: UpdateStage = UpdateStage.IDLE,
    val visible: Boolean = false,
    val versionName: String = "",
    val notes: String = "",
    val progress: Float = 0f,
    val progressText: String = "",
    val message: String = "",
)
