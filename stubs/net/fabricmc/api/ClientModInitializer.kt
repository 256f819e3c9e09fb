/*
 * Stand-in for Fabric Loader's client entrypoint type (Fabric is not served by Maven Central).
 */
package net.fabricmc.api

fun interface ClientModInitializer {
    fun onInitializeClient()
}
