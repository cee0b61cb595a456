/*
 * Carries no data; receivers act on its type alone.
 */
package com.ss.berris.configs.contacts

class DisableContactEvent
