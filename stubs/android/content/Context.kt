/*
 * Stand-in for Android's Context: there is no Android on the desktop. PreferencesManager only needs
 * something to hang its DataStore on, so this class carries nothing.
 */
package android.content

open class Context
