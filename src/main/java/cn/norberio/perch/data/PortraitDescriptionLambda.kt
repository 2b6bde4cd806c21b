package cn.norberio.perch.data

import kotlinx.coroutines.CoroutineScope

private class PortraitDescriptionLambda(private val selected: String?, private val repository: OperatorRepository) {

    suspend operator fun invoke(scope: CoroutineScope): String? {
        // Null, empty or whitespace-only ids return null without querying the DAO.
        if (selected.isNullOrBlank()) return null
        val entity = repository.portraitDao.byId(selected)
        // A blank description counts as absent.
        return entity?.description?.takeIf { it.isNotBlank() }
    }
}
