/*
 * Selects which of three panels the profile screen shows at a time.
 */
package me.draribex.watchface.memento.companion

enum class EditorMode {
    HOME, BIRTH_DATE, COUNTRY
}
