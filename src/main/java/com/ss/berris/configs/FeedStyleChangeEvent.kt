/*
 * Immutable message carrying a single int, style, fixed at construction.
 */
package com.ss.berris.configs

class FeedStyleChangeEvent(val style: Int)
