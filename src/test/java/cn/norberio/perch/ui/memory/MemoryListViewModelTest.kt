package cn.norberio.perch.ui.memory

import androidx.test.core.app.ApplicationProvider
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.data.Persona
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MemoryType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MemoryListViewModelTest {
    private val hub = DatabaseHub(ApplicationProvider.getApplicationContext())

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        hub.openNow(Persona("p1", "博士", "memory-list-test.db", 0L, 0))
    }

    @After
    fun tearDown() {
        hub.close()
        Dispatchers.resetMain()
    }

    @Test
    fun editsAndDeletesAMemoryOfItsType() = runBlocking {
        val repository = MemoryRepository(hub, Dispatchers.IO)
        val id = repository.insert("amiya", MemoryType.SHORT, "博士喜欢喝咖啡", 3)
        repository.insert("amiya", MemoryType.LONG, "另一类记忆", 3)
        val vm = MemoryListViewModel("amiya", MemoryType.SHORT, repository)

        val loaded = withTimeout(5_000) { vm.state.first { !it.isLoading } }
        assertEquals(listOf("博士喜欢喝咖啡"), loaded.items.map { it.content })

        vm.onUpdateContent(id, "  博士改喝茶了  ")
        val edited = withTimeout(5_000) { vm.state.first { it.items.singleOrNull()?.content != "博士喜欢喝咖啡" } }
        assertEquals(listOf("博士改喝茶了"), edited.items.map { it.content })

        vm.onDelete(id)
        withTimeout(5_000) { vm.state.first { it.items.isEmpty() } }
        assertEquals(1, repository.all("amiya").size)
    }
}
