package io.renbeza.client.meta.logging

/**
 * Implemented by a formatter that names levels; LogcatLogger returns itself as its Levels.
 */
interface StandardLevels {

    fun levels(): Levels

}

/**
 * A null level turns the helper of that level off.
 */
interface Levels {
    val verbose: Int?
    val debug: Int?
    val info: Int?
    val warn: Int?
    val error: Int?
}
