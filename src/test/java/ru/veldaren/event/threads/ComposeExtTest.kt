/*
 * Shows and tests composable scope usage through Molecule, where state changes drive
 * recomposition. The test raises and lowers a user count and checks three things: parameters are
 * read from the shared scope, only Said events reach the handler, and one instance is reused until
 * no user remains.
 */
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
    // Gives the launched collector a turn first; a bus with no subscriber drops what is emitted.
    yield()
    args.forEach { holder.findOrLoad("main").eventBus.emit(Said(it)) }
    // Collecting a shared flow never finishes, so runBlocking would otherwise never return.
    coroutineContext.cancelChildren()
}

class ComposeExtTest {
    @Test
    fun sharedScopeCarriesParametersAndEventsUntilItsLastUserLeaves() = runBlocking {
        val holder = ScopeHolder()
        val users = mutableStateOf(1)
        val got = mutableSetOf<Any>()
        val composed = launchMolecule(Immediate) {
            val n = users.value
            // n recomposes the holder and users.
            ScopeHolder({ n; holder }) {
                if (n > 0) scopeWithParams("s", mapOf(Int::class to n::toString)) {
                    got += LocalScope.current.parameters.getValue(Int::class)()
                    LocalScope.current.external(Said::class) { got += it.text }
                    if (n < 3) scope("s", holder.takeIf { n > 1 }) {}
                }
                if (n == 2) scope("s") { got += LocalScope.current }
            }
            n
        }
        users.value = 2
        composed.first { it == 2 }
        val scope = holder.findOrLoad("s")
        // This event is not Said, so external's filter skips it and nothing is added to got.
        scope.eventBus.emit(object : Event {})
        scope.eventBus.emit(Said("event"))
        // "1" shows the parameters stay from the first load even at n = 2.
        assertEquals(setOf("1", scope, "event"), got)
        users.value = 3
        composed.first { it == 3 }
        assertEquals(scope, holder.findOrLoad("s"))
        users.value = 0
        composed.first { it == 0 }
        // No user remains, so findOrLoad builds a new Scope, unequal by identity.
        assertNotEquals(scope, holder.findOrLoad("s"))
        coroutineContext.cancelChildren()
    }
}
