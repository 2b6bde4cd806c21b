/*
 * Returns the selected uploaded portrait's description from the repository's portrait DAO, or null
 * when the record is missing or its description is blank.
 */
package cn.norberio.perch.data

import kotlinx.coroutines.CoroutineScope

internal class PortraitDescriptionLambda(private val selected: String?, private val repository: OperatorRepository) {

    suspend operator fun invoke(scope: CoroutineScope): String? {
        // A null or blank id returns before any DAO lookup.
        if (selected.isNullOrBlank()) return null
        val entity = repository.portraitDao.byId(selected)
        return entity?.description?.takeIf { it.isNotBlank() }
    }
}

/** 所选上传立绘的描述（空白或未选为 null）。 */
internal suspend fun CoroutineScope.portraitDescriptionBody(selected: String?, repository: OperatorRepository): String? =
    PortraitDescriptionLambda(selected, repository)(this)
