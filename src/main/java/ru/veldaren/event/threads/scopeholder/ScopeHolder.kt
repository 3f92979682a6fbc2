/*
 * Caches scopes by name. The first findOrLoad builds a scope from the parameters supplier, later
 * calls return that same scope, and free removes it.
 */
package ru.veldaren.event.threads.scopeholder

import ru.veldaren.event.threads.Scope
import kotlin.reflect.KClass

class ScopeHolder {
    private val scopes = mutableMapOf<String, Scope>()

    fun findOrLoad(name: String, parameters: () -> Map<KClass<out Any>, () -> Any> = { emptyMap() }) =
        scopes.getOrPut(name) { Scope(name, parameters()) }

    fun free(key: String) = scopes.remove(key)
}
