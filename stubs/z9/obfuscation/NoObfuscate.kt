// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.obfuscation

annotation class NoObfuscate(val reason: NoObfuscateReason)

enum class NoObfuscateReason { REFLECTION }
