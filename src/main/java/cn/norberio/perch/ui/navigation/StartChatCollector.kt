/*
 * Turns each string a flow emits into one navigate call on the held controller, using the route
 * Routes.chat builds from it.
 */
package cn.norberio.perch.ui.navigation

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

internal class StartChatCollector(private val navController: NavHostController) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            navController.navigate(Routes.chat(value))
        }
    }
