package ru.veldaren.event.threads

import androidx.compose.runtime.mutableStateOf
import app.cash.molecule.RecompositionMode.Immediate
import app.cash.molecule.launchMolecule
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import ru.veldaren.event.threads.scopeholder.ScopeHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class Said(val text: String) : Event

fun main(args: Array<String>) = runBlocking {
    val holder = ScopeHolder()
    launchMolecule(Immediate) {
        scope("main", holder) { LocalScope.current.external(Said::class) { println(it.text) } }
    }
    yield()
    args.forEach { holder.findOrLoad("main").eventBus.emit(Said(it)) }
    coroutineContext.cancelChildren()
}

class ComposeExtTest {
    @Test
    fun sharedScopeCarriesParametersAndEventsUntilItsLastUserLeaves() = runBlocking {
        val holder = ScopeHolder()
        val users = mutableStateOf(2)
        val got = mutableListOf<Any>()
        val composed = launchMolecule(Immediate) {
            ScopeHolder({ holder }) {
                // Loads the scope; new parameters recompose it.
                if (users.value > 0) scopeWithParams("s", mapOf(Int::class to users.value::toString)) {
                    got += LocalScope.current.parameters.getValue(Int::class)()
                    LocalScope.current.external(Said::class) { got += it.text }
                }
                if (users.value > 1) scope("s") { got += LocalScope.current }
            }
            users.value
        }
        yield()
        val scope = holder.findOrLoad("s")
        scope.eventBus.emit(object : Event {})
        scope.eventBus.emit(Said("event"))
        assertEquals(listOf("2", scope, "event"), got)
        users.value = 1
        composed.first { it == 1 }
        assertEquals(scope, holder.findOrLoad("s"))
        users.value = 0
        composed.first { it == 0 }
        assertNotEquals(scope, holder.findOrLoad("s"))
        coroutineContext.cancelChildren()
    }
}
