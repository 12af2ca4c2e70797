// Stand-in for the Expo modules host (expo-modules-core).
package expo.modules.kotlin.functions

enum class Queues { MAIN }
