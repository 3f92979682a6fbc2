/*
 * Defines a scope as a key, parameter factories keyed by class, and its own event bus. It also has
 * a helper that collects one event type from a bus, and a use counter kept per name.
 */
package ru.veldaren.event.threads

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlin.reflect.KClass

interface Event

class Scope(val key: String, val parameters: Map<KClass<out Any>, () -> Any>) {
    val eventBus = MutableSharedFlow<Event>()
}

suspend fun <T : Event> MutableSharedFlow<Event>.external(clazz: KClass<T>, block: (T) -> Unit) =
    filterIsInstance(clazz).collect { block(it) }

class ScopeCounter(private val counts: MutableMap<String, Int>) {
    fun register(name: String) = counts.merge(name, 1, Int::plus)

    /**
     * Counts only go up or down by one. The call returns true only when the count reaches exactly
     * zero, so the second of two unregister calls after two registers reports true.
     */
    fun unregister(name: String) = counts.merge(name, -1, Int::plus) == 0
}
