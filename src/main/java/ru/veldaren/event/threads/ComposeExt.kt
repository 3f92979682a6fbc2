/*
 * Provides a named Scope to a Compose subtree, taken from a ScopeHolder and freed when the last
 * composable using that name leaves composition. scope and scopeWithParams use the holder passed
 * in, or LocalScopeHolder otherwise, and register the name with the LocalScopeCounter. They expose
 * the scope through LocalScope. ScopeHolder installs a new holder and counter for its subtree.
 * external subscribes a block to one event class on a scope's event bus.
 */
package ru.veldaren.event.threads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import ru.veldaren.event.threads.scopeholder.ScopeHolder
import kotlin.reflect.KClass

val LocalScopeHolder = compositionLocalOf { ScopeHolder() }
val LocalScopeCounter = compositionLocalOf { ScopeCounter(mutableMapOf()) }
/**
 * There is no default, so reading LocalScope outside scope or scopeWithParams throws.
 */
val LocalScope = compositionLocalOf<Scope> { error("No scope provided") }

@Composable
fun scopeWithParams(
    name: String,
    parameters: Map<KClass<out Any>, () -> Any>? = null,
    scopeHolder: ScopeHolder? = null,
    content: @Composable () -> Unit
) {
    val realScopeHolder = scopeHolder ?: LocalScopeHolder.current
    val scopeCounter = LocalScopeCounter.current
    // remember keeps the first lookup, so later changes to name or parameters are ignored; null
    // parameters become an empty map.
    val scope = remember { realScopeHolder.findOrLoad(name) { parameters ?: emptyMap() } }
    remember { scopeCounter.register(name) }
    // Keyed on Unit, so onDispose runs only when this call leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // free the scope once its last user is gone
            if (scopeCounter.unregister(name)) {
                realScopeHolder.free(scope.key)
            }
        }
    }
    CompositionLocalProvider(LocalScope provides scope) {
        content()
    }
}

@Composable
fun scope(
    name: String,
    scopeHolder: ScopeHolder? = null,
    content: @Composable () -> Unit
) {
    val realScopeHolder = scopeHolder ?: LocalScopeHolder.current
    val scopeCounter = LocalScopeCounter.current
    val scope = remember { realScopeHolder.findOrLoad(name) }
    remember { scopeCounter.register(name) }
    DisposableEffect(Unit) {
        onDispose {
            // free the scope once its last user is gone
            if (scopeCounter.unregister(name)) {
                realScopeHolder.free(scope.key)
            }
        }
    }
    CompositionLocalProvider(LocalScope provides scope) {
        content()
    }
}

@Composable
fun ScopeHolder(
    block: () -> ScopeHolder,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalScopeHolder provides remember { block() },
        LocalScopeCounter provides remember { ScopeCounter(mutableMapOf()) }
    ) {
        content()
    }
}

@Composable
fun <T : Event> Scope.external(clazz: KClass<T>, block: (T) -> Unit) {
    // Keyed on Unit, so the subscription is made once and later changes to clazz or block are not
    // applied.
    LaunchedEffect(Unit) {
        this@external.eventBus.external(clazz) { block(it) }
    }
}
