package cn.norberio.perch.orchestration

/** 更新检查的状态机（UI 据此呈现不同反馈）。 */
enum class UpdateStage { IDLE, CHECKING, NO_UPDATE, FOUND, DOWNLOADING, READY_TO_INSTALL, FAILED }
