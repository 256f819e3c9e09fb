/*
 * Stand-in for Fabric API's event (not served by Maven Central): it keeps its listeners, and its
 * invoker runs them in the order they were registered.
 */
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerFactory: (List<T>) -> T) {
    private val listeners = mutableListOf<T>()

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = invokerFactory(listeners.toList())
}
