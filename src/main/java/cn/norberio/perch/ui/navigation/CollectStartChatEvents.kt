package cn.norberio.perch.ui.navigation

import androidx.navigation.NavHostController

import cn.norberio.perch.ui.profile.OperatorProfileViewModel

// Opens the chat screen for every operator id emitted by the profile's start-chat events.
internal suspend fun collectStartChatEvents(
    viewModel: OperatorProfileViewModel,
    navController: NavHostController,
) {
    // Suspends for as long as the flow runs, so the caller's scope must own cancellation.
    viewModel.startChatEvents.collect(StartChatCollector(navController))
}
